/*
 * Holds one destination with its name, unit number, texts, keywords, tags, URIs, locations,
 * waypoints, SVG and display mode, plus a free-form extensors map; waypoints are filled in later
 * through loadWaypoints.
 */
package com.zentario.jmapandroidsdk.components;

import com.zentario.jmapandroidsdk.collections.UriCollection;

import java.util.HashMap;

public class Destination extends BaseModel {
    private String name;
    private String unitNumber;
    private String description;
    private UriCollection uris;
    private String[] keywords;
    private String[] tags;
    private Integer primaryUriId;
    private Location[] locations;
    private Waypoint[] waypoints;
    private String svg;
    /**
     * displayMode is a primitive, so it reads as 0 when the source leaves it out.
     */
    private int displayMode;
    private HashMap<String, Object> extensors = new HashMap<>();

    public HashMap<String, Object> getExtensors() {
        return extensors;
    }

    public void setExtensors(HashMap<String, Object> extensors) {
        this.extensors = extensors;
    }

    public String getUnitNumber() {
        return unitNumber;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Unboxes primaryUriId, so it must be set before this is called.
     */
    public int getPrimaryUriId() {
        return primaryUriId;
    }

    public UriCollection getUris() {
        return uris;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public String[] getTags() {
        return tags;
    }

    public Location[] getLocations() {
        // Returns a fresh empty array each time locations is null, unlike getWaypoints, which
        // stores the empty array it makes.
        return locations != null ? locations : new Location[0];
    }


    public Waypoint[] getWaypoints() {
        if (waypoints == null) {
            waypoints = new Waypoint[0];
        }
        return waypoints;
    }

    public void loadWaypoints(Waypoint[] waypoints) {
        this.waypoints = waypoints;
    }

    public String getSvg() {
        return svg;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    @Override
    public String toString() {
        String result = "";
        result += "id = " + id;
        result += ", name = " + name;
        result += ", description = " + description;
        result += ", unitNumber = " + unitNumber;
        result += ", displayMode = " + displayMode;
        // Reports only whether an SVG is present, not its content.
        result += ", svg exists = " + (svg != null ? "true" : "false");

        result += ", keyword = ";
        // Keywords and tags are each written with a comma and a space after every entry; both
        // arrays must be non-null here.
        for (String keyword : keywords) {
            result += keyword + ", " ;
        }

        result += ", tag = ";
        for (String tag : tags) {
            result += tag + ", " ;
        }
        return result;
    }
}
