/*
 * Holds a mutable point as two public double fields, x and y.
 */
package com.zentario.jmapandroidsdk.main;

/**
 * A point with double coordinates, the vertex type of Polygon.
 */
public class PointD {
    public double x;
    public double y;
}
