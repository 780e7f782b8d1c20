/*
 * Wraps an array of label instances, which getAll returns as stored.
 */
package com.zentario.jmapandroidsdk.components;

public class MapLabelInstanceCollection
{
    private MapLabelInstance[] items;

    public MapLabelInstance[] getAll()
    {
        return items;
    }
}
