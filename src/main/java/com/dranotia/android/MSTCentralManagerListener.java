package com.dranotia.android;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * Adds LatLng location updates to the indoor callbacks. SourceType tells which source produced
 * each update.
 */
public interface MSTCentralManagerListener extends MSTCentralManagerIndoorOnlyListener {

    /**
     * Delivers new location updates.
     *
     * @param location Location update
     * @param mstMaplist Array of MSTMaps for the the MSTPoint location
     * @param locationSource LocationSource type of current Location update
     * @param date Date on location update
     */
    void onLocationUpdated(LatLng location, MSTMap[] mstMaplist, SourceType locationSource, Date date);

}
