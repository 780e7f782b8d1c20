package com.dranotia.android;

import java.util.Date;

import org.json.JSONObject;

/**
 * Implement this interface to receive advanced location updates.
 */
public interface MistLocationAdvanceListener {
    /**
     * Callback with a snapped DR location.
     * @param point MSTPoint object representing the location of the end-user
     * @param mapId Map of the location.
     * @param dateCreated Date and time for the location received.
     */
    void onDRSnappedLocationUpdated(MSTPoint point, MSTMap mapId, Date dateCreated);

    /**
     * Callback with a raw DR location.
     * @param point MSTPoint object representing the location of the end-user
     * @param mapId Map of the location.
     * @param dateCreated Date and time for the location received.
     */
    void onDRRawLocationUpdated(MSTPoint point, MSTMap mapId, Date dateCreated);


    /**
     * Callback with a raw LE location.
     * @param point MSTPoint object representing the location of the end-user
     * @param mapId Map of the location.
     * @param dateCreated Date and time for the location received.
     */
    void onLERawLocationUpdated(MSTPoint point, MSTMap mapId, Date dateCreated);


    /**
     * Callback with a snapped LE location.
     * @param point MSTPoint object representing the location of the end-user
     * @param mapId Map of the location.
     * @param dateCreated Date and time for the location received.
     */
    void onLESnappedLocationUpdated(MSTPoint point, MSTMap mapId, Date dateCreated);

    /**
     * Callback with a relative DR location.
     * @param locationResponse JSON object describing the relative location.
     * @param mapId Map of the location.
     * @param dateCreated Date and time for the location received.
     */
    void onDRRelativeLocationUpdated(JSONObject locationResponse, MSTMap mapId, Date dateCreated);
}
