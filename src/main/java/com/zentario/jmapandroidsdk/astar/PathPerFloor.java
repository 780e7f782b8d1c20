/*
 * Result segment: cloned route nodes on one map, floor level, cumulative cost and path type.
 */
package com.zentario.jmapandroidsdk.astar;

import com.zentario.jmapandroidsdk.components.PathType;

public class PathPerFloor {
    public ASNode[] points;

    public float cost;

    public int seq;
    public int mapId;
    public PathType pathType;
}
