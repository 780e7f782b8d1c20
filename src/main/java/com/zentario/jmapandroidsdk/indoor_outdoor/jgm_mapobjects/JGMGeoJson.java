package com.zentario.jmapandroidsdk.indoor_outdoor.jgm_mapobjects;

/**
 * The GeoJSON of a map as the server sends it; Gson fills it and nothing in the SDK reads it.
 */
public class JGMGeoJson {
}
