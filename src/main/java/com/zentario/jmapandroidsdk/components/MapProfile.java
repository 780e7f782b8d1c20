/*
 * Holds a named profile with a color string on top of the shared id.
 */
package com.zentario.jmapandroidsdk.components;

public class MapProfile extends BaseModel
{
    private String name;
    private String color;

    public String getName()
    {
        return this.name;
    }

    public String getColor()
    {
        return color;
    }
}
