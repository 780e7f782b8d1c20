/*
 * Mutable description of one map: its identity, its image with size, scale and origin, and which
 * estimate draws the dot. The fields are public and set directly; getters exist only for id, site
 * and origin.
 */
package com.dranotia.android;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

/**
 * A site map as the cloud describes it, filled by MSTCentralManager from the maps query.
 */
public class MSTMap {

    /**
     * Which estimate drives the location dot; any other value means the snapped DR estimate.
     */
    public enum LocationDotSource {
        LERaw,
        LESnapped,
        DRRaw,
        DRSnapped
    }

    public String mapId;
    public String mapName;
    public String siteId;
    public String mapImageURL;
    public String wayfindingPath;
    public String siteSurveyPath;
    public String micelloValue;
    public String zentarioValue;
    public String defaultMap;
    public LatLng mapOrigin;
    public MapType mapType;
    public Bitmap map;
    public double mapHeight;
    public double mapWidth;
    public double mapScale;
    public double ppm;
    public double originX;
    public double originY;
    /**
     * A map whose source is never assigned draws the same dot as one with an unrecognized source.
     */
    public LocationDotSource locationDotSource = LocationDotSource.DRSnapped;

    public MSTMap() {
    }

    public String getMapId() {
        return mapId;
    }

    public String getSiteId() {
        return siteId;
    }

    public LatLng getMapOrigin() {
        return mapOrigin;
    }
}
