/*
 * Holds a map label's name, SVG, URIs and its placed instances.
 */
package com.zentario.jmapandroidsdk.components;

import com.zentario.jmapandroidsdk.collections.UriCollection;

public class MapLabel extends BaseModel
{
    private String name;
    private String svg;
    /**
     * Instances are wrapped in a collection object whose items array is read through getAll.
     */
    private MapLabelInstanceCollection mapLabelInstances;
    private UriCollection uris;

    public String getName()
    {
        return name;
    }

    public MapLabelInstanceCollection getMapLabelInstances()
    {
        return mapLabelInstances;
    }

    public UriCollection getUris()
    {
        return uris;
    }

    public String getSvg()
    {
        return svg;
    }

    @Override
    public String toString()
    {

        String result = "";
        result += "id = " + id;
        result += ", name = " + name;
        // Reports only whether the SVG is present.
        result += ", svg exists = " + (svg != null ? "true" : "false");

        result += ", mapLabelInstance = ";
        // Appends every instance's toString with no separator between them; mapLabelInstances and
        // its array must be non-null here.
        for (MapLabelInstance mapLabelInstance : mapLabelInstances.getAll())
        {
            result += mapLabelInstance.toString();
        }

        return result;
    }
}
