/*
 * Holds one map's SVG, transform arrays, millimetres per pixel, waypoints, paths, URIs and GeoJSON
 * data. Width and height are not stored but parsed from the SVG's viewBox attribute each time they
 * are requested. The GeoJSON object and its ordered layer list are set from outside after loading.
 */
package com.zentario.jmapandroidsdk.components;

import com.zentario.jmapandroidsdk.collections.PathCollection;
import com.zentario.jmapandroidsdk.collections.UriCollection;
import com.zentario.jmapandroidsdk.collections.WaypointCollection;
import com.zentario.jmapandroidsdk.indoor_outdoor.jgm_mapobjects.JGMGeoJson;

import java.util.LinkedHashMap;

public class Map extends BaseModel
{
    private String svg;
    private Float[] scale;
    private Float[] trans;
    private Float[] skew;
    private Float mmPerPixel;

    private WaypointCollection waypoints;
    private PathCollection paths;

    private UriCollection uris;

    private Float width;
    private Float height;

    private JGMGeoJson geojson;

    private LinkedHashMap<String, JGMGeoJson> geoJsonMapLayerList;

    public String getSvg()
    {
        return svg;
    }

    /**
     * Unboxes mmPerPixel, so it must be set before this is called.
     */
    public float getMmPerPixel()
    {
        return mmPerPixel;
    }

    public Float[] getScale()
    {
        return scale;
    }

    public Float[] getSkew()
    {
        return skew;
    }

    public Float[] getTrans()
    {
        return trans;
    }

    /**
     * dynamically get the width from the svg viewBox
     *
     * @return the viewBox width, or 0 if it cannot be read
     */
    public float getWidth()
    {
        // An empty SVG, an SVG with no viewBox, or a viewBox that does not split into exactly four
        // parts all yield 0.
        if (getSvg().length() > 0)
        {
            int index = getSvg().indexOf("viewBox=\"");

            if (index != -1)
            {
                // Skips the nine characters of viewBox=" so reading starts at the first number.
                index += 9;
                String number = "";

                // Collects characters up to the closing quote or the end of the SVG.
                while (index < getSvg().length())
                {
                    char c = getSvg().charAt(index);
                    if (c != '"')
                    {
                        number += c;
                        index++;
                    }
                    else
                    {
                        break;
                    }
                }
                // Splitting on single spaces means doubled spaces or commas between the values
                // give a count other than four, and so 0.
                String[] split = number.split(" ");

                if (split.length == 4)
                {
                    // The third value is the width: viewBox="0 0 800 600" gives 800.
                    return Float.parseFloat(split[2]);
                }
                else
                {
                    return 0;
                }
            }
            else
            {
                return 0;
            }
        }
        else
        {
            return 0;
        }
    }

    /**
     * dynamically get the height from the svg viewBox
     *
     * @return the viewBox height, or 0 if it cannot be read
     */
    public float getHeight()
    {
        // Parses the same viewBox as getWidth, with the same cases returning 0, but takes the
        // fourth value.
        if (getSvg().length() > 0)
        {
            int index = getSvg().indexOf("viewBox=\"");
            if (index != -1)
            {
                index += 9;
                String number = "";

                while (index < getSvg().length())
                {
                    char c = getSvg().charAt(index);
                    if (c != '"')
                    {
                        number += c;
                        index++;
                    }
                    else
                    {
                        break;
                    }
                }
                String[] split = number.split(" ");

                if (split.length == 4)
                {
                    // For viewBox="0 0 800 600" this returns 600.
                    return Float.parseFloat(split[3]);
                }
                else
                {
                    return 0;
                }
            }
            else
            {
                return 0;
            }
        }
        else
        {
            return 0;
        }
    }

    public WaypointCollection getWaypoints()
    {
        return waypoints;
    }

    public PathCollection getPaths()
    {
        return paths;
    }

    public UriCollection getUris()
    {
        return uris;
    }

    public JGMGeoJson getGeojson()
    {
        return geojson;
    }

    public void setGeojson(JGMGeoJson geojson)
    {
        this.geojson = geojson;
    }

    /**
     * The layer list keeps its insertion order, since it is a LinkedHashMap.
     */
    public void setGeoJsonMapLayerList(LinkedHashMap<String, JGMGeoJson> geoJsonMapLayerList)
    {
        this.geoJsonMapLayerList = geoJsonMapLayerList;
    }

    public LinkedHashMap<String, JGMGeoJson> getGeoJsonMapLayerList()
    {
        return geoJsonMapLayerList;
    }
}
