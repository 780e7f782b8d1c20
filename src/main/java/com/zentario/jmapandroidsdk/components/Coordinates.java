/*
 * Holds a rectangle as top-left and bottom-right corner arrays of doubles.
 */
package com.zentario.jmapandroidsdk.components;

public class Coordinates
{
    private Double[] topLeft;
    private Double[] bottomRight;

    public Double[] getTopLeft()
    {
        return topLeft;
    }

    public Double[] getBottomRight()
    {
        return bottomRight;
    }
}
