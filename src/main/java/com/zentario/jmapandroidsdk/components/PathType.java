/*
 * Holds one kind of path as loaded into its fields, with read accessors. The Integer fields are
 * exposed as int, and the location and waypoint arrays never come back null. Only the styled SVG,
 * the styled flag and the waypoints can be set after loading.
 */
package com.zentario.jmapandroidsdk.components;

import com.zentario.jmapandroidsdk.collections.UriCollection;

/**
 * Any path is defined by type.
 */

public class PathType extends BaseModel {

    public static final int PATH_TYPE_NORMAL_PATH = 1;
    public static final int PATH_TYPE_ELEVATOR = 2;
    public static final int PATH_TYPE_ESCALATOR = 3;
    public static final int PATH_TYPE_STAIR_CASE = 4;
    public static final int PATH_TYPE_MOVING_WALKWAY = 5;

    private String name;
    private String description;
    private String svg;
    private String styledSvg;
    private Location[] locations;
    private Waypoint[] waypoints;
    private UriCollection uris;
    private Integer maxFloors;
    private Integer verticalWeight;
    private Integer weight;
    private Integer accessibility;
    private Integer direction;
    private boolean isStyled;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * accessibility, verticalWeight, maxFloors, weight and direction are Integer fields that are
     * unboxed to int here and in the getters below, so each field must be set before its getter
     * runs.
     */
    public int getAccessibility() {
        return accessibility;
    }

    public int getVerticalWeight() {
        return verticalWeight;
    }

    public int getMaxFloors() {
        return maxFloors;
    }

    public int getWeight() {
        return weight;
    }

    public int getDirection() {
        return direction;
    }

    public UriCollection getUris() {
        return uris;
    }

    public String getSvg() {
        return svg;
    }

    public void setStyledSvg(String styledSvg) {
        this.styledSvg = styledSvg;
    }

    public String getStyledSvg() {
        return styledSvg;
    }

    public boolean isStyled() {
        return isStyled;
    }

    public void setIsStyled(boolean isStyled) {
        this.isStyled = isStyled;
    }

    /**
     * A missing array is replaced by a stored empty one, so callers can loop without null checks.
     * Later calls return that same array.
     */
    public Location[] getLocations() {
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

    /**
     * Replaces the waypoints wholesale. Passing null makes getWaypoints fall back to an empty
     * array.
     */
    public void loadWaypoints(Waypoint[] waypoints) {
        this.waypoints = waypoints;
    }

    @Override
    public String toString() {
        StringBuilder pathTypeInfo = new StringBuilder();

        pathTypeInfo.append("id = ").append(this.id);
        pathTypeInfo.append(", name = ").append(this.name);
        pathTypeInfo.append(", description = ").append(this.description);
        // accessibility and verticalWeight are left out when unset. weight is always printed and
        // shows "null" when unset.
        pathTypeInfo.append(this.accessibility != null ? ", accessibility = " + accessibility : "");
        pathTypeInfo.append(this.verticalWeight != null ? ", verticalWeight = " + verticalWeight : "");
        pathTypeInfo.append(", weight = ").append(this.weight);

        return pathTypeInfo.toString();
    }
}
