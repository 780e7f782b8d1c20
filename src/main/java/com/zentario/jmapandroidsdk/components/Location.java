/*
 * Links a map id to waypoint ids; missing ids read as an empty array.
 */
package com.zentario.jmapandroidsdk.components;

public class Location
{
    private int mapId;
    private Integer[] waypointIds;

    public Integer getMapId()
    {
        return mapId;
    }

    public Integer[] getWaypointIds()
    {
        return (waypointIds != null) ? waypointIds : new Integer[0];
    }
}
