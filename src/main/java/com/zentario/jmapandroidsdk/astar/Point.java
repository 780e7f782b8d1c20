/*
 * Immutable coordinate: the constructor sets the three public final fields once.
 */
package com.zentario.jmapandroidsdk.astar;

/**
 * A point in the routing grid: map x, y and the map's elevation as z.
 */
public class Point {
    public final double x;
    public final double y;
    public final double z;

    public Point(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
