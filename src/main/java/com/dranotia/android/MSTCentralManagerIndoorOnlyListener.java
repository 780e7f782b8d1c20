package com.dranotia.android;

import java.util.Date;

import org.json.JSONArray;

/**
 * Indoor callbacks. MSTCentralManagerListener extends this, so its implementers must provide these
 * methods too. onVirtualBeaconListUpdated also passes a date that is not described above.
 */
public interface MSTCentralManagerIndoorOnlyListener {

    /**
     * Returned when valid status updates occur.
     *
     * @param  errorMessage status message
     * @param  statusCode MSTCentralManagerStatusCode
     */
    public void receivedLogMessageForCode(String errorMessage, MSTCentralManagerStatusCode statusCode);

    /**
     * Returned when updates from the locationing system that have no machine interpretable value occur.
     *
     * @param  message message
     */
    public void receivedVerboseLogMessage(String message);


    /**
     * Returned when the Mist system responds with recommendations for the reporting device to apply
     * certain setting changes for consistency or accuracy of the system.
     *
     * @param message message
     */
    public void onMistRecommendedAction(String message);


    /**
     * Returned when the Mist system sends back information that is neither an error nor a recommendation to
     * take some action.
     *
     * @param message message
     */
    public void onClientInformationUpdated(String message);

    /**
     * Delivers new location updates.
     *
     * @param location MSTPoint location update
     * @param mapList Array of MSTMaps for the the MSTPoint location
     * @param timestamp Date on location update
     */
    public void onRelativeLocationUpdated(MSTPoint location, MSTMap[] mapList, Date timestamp);

    /**
     * Delivers a complete list of BLE beacon positions.
     *
     * @param beaconInfoList beacon list
     */
    public void onVirtualBeaconListUpdated(MSTVirtualBeacon[] beaconInfoList, Date timeStamp);

    /**
     * A list of map updates for any maps that have been changed. This is where you get your images
     * from after registering for location updates.
     *
     * @param mstMap MSTMaps for changed maps
     * @param inDate Date on location update
     */
    public void onMapUpdated(MSTMap mstMap, Date inDate);

    /**
     * Delivers a pressure value with the date of the update.
     */
    public void onPressureUpdated(double pressure, Date inDate);

    /**
     * Returns current beacon broadcast UUIDs, if beacons are on.
     *
     * @param beaconUUIDs beaconUUIDs
     * @param inDate Date on location update
     */
    public void onBeaconDetected(JSONArray beaconUUIDs, Date inDate);

    /**
     * Delivers an error message received from the Mist system.
     *
     * @param  error error message
     * @param  inDate Date of the error
     */
    public void onMistErrorReceived(String error, Date inDate);

    /**
     * Returns when their is a message for the end user.
     *
     * @param timestamp Date
     * @param message Message
     */
    public void onNotificationReceived(Date timestamp, String message);

}
