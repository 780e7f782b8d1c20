/*
 * Holds one amenity as a model with an id, texts, a keyword list, an SVG, locations and waypoints,
 * plus a free-form extensors map. It can be passed through an Android Parcel, but only some fields
 * make that trip. Waypoints are attached later through loadWaypoints, and the styled SVG and its
 * flag are set by outside code.
 */
package com.zentario.jmapandroidsdk.components;

import android.os.Parcel;
import android.os.Parcelable;

import com.zentario.jmapandroidsdk.collections.UriCollection;

import java.util.HashMap;

public class Amenity extends BaseModel implements Parcelable {
    private String name;
    private String description;
    private Integer displayOrder;
    private UriCollection uris;
    private String[] keywords;
    private String svg;
    private Location[] locations;
    private Waypoint[] waypoints;
    private String styledSvg;
    private boolean isStyled;
    private HashMap<String, Object> extensors = new HashMap<>();

    public HashMap<String, Object> getExtensors() {
        return extensors;
    }

    public void setExtensors(HashMap<String, Object> extensors) {
        this.extensors = extensors;
    }

    public Amenity() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id as a nullable value, then
     * name, description, the keyword array and svg. Changing one side without the other misaligns
     * every field after the change.
     */
    protected Amenity(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        description = in.readString();
        keywords = in.createStringArray();
        svg = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps a null id as null, which a plain writeInt could not do.
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeStringArray(keywords);
        dest.writeString(svg);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Amenity> CREATOR = new Creator<Amenity>() {
        @Override
        public Amenity createFromParcel(Parcel in) {
            return new Amenity(in);
        }

        @Override
        public Amenity[] newArray(int size) {
            return new Amenity[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Unboxes displayOrder, so it must have been set before this is called.
     */
    public int getDisplayOrder() {
        return displayOrder;
    }

    public UriCollection getUris() {
        return uris;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public String getSvg() {
        return svg;
    }

    public void setStyledSvg(String svg) {
        styledSvg = svg;
    }

    public String getStyledSvg() {
        return styledSvg;
    }

    public boolean isStyled() {
        return isStyled;
    }

    public void setIsStyled(boolean styled) {
        isStyled = styled;
    }

    public Location[] getLocations() {
        // A missing array is replaced once with an empty one and kept, so callers can loop over
        // the result without a null check.
        if (locations == null) {
            locations = new Location[0];
        }
        return locations;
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

    @Override
    public String toString() {
        String result = "";
        result += "id = " + id;
        result += ", name = " + name;
        result += ", description = " + description;

        result += ", keyword = ";
        // Each keyword is followed by a comma and a space, including the last one; keywords must
        // be non-null here.
        for (String keyword : keywords) {
            result += keyword + ", " ;
        }
        return result;
    }
}
