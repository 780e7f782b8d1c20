/*
 * Groups waypoint ids under a path type and direction; direction defaults to 0 when not set.
 */
package com.zentario.jmapandroidsdk.components;

public class Path extends BaseModel
{
    private String name;
    private Integer pathTypeId;
    private Integer direction = 0;
    private Integer[] waypointIds;

    /**
     * Unboxes pathTypeId, so it must be set before this is called.
     */
    public int getPathTypeId()
    {
        return pathTypeId;
    }

    public String getName()
    {
        return name;
    }

    public int getDirection()
    {
        return direction;
    }

    public Integer[] getWaypointIds()
    {
        return waypointIds;
    }
}
