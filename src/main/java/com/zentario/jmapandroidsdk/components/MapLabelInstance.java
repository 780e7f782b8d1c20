/*
 * Holds one placement of a label on a map: position, scale, rotation, translation and whether it
 * shows on all levels.
 */
package com.zentario.jmapandroidsdk.components;

public class MapLabelInstance
{
    private Integer id;
    private String name;
    private Integer mapId;
    private Float[] position;
    private Float[] scale;
    /**
     * rotation is a primitive and reads as 0 when not set; the other fields may be null.
     */
    private int rotation;
    private Float[] trans;
    private Boolean allLevels;

    public Integer getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public Integer getMapId()
    {
        return mapId;
    }

    public Float[] getPosition()
    {
        return position;
    }

    public Float[] getScale()
    {
        return scale;
    }

    public int getRotation()
    {
        return rotation;
    }

    public Float[] getTrans()
    {
        return trans;
    }

    public Boolean getAllLevels()
    {
        return allLevels;
    }

    @Override
    public String toString()
    {
        String result = "id = " + id;
        result += ", name = " + name;
        result += ", mapId = " + mapId;
        // Prints only the first two entries of position, so position needs at least two elements.
        result += ", position = " + position[0] + ", " + position[1];
        result += ", scale = " + scale;
        result += ", rotation = " + rotation;
        result += ", allLevels = " + allLevels;

        return result;
    }
}
