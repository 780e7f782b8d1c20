package com.dranotia.android;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface to define all the methods passed to the application using the SDK after the response from rest/DB site
 *
 */
interface MistRestApiQueryResponseListener {
    /**
     * Triggered after a sites query is done.
     *
     * @param sites JSONArray containing all the sites information
     */
    void onSitesQuery(JSONArray sites);

    /**
     * Triggered after a beacons query is done.
     *
     * @param beacons ArrayList of JSONArray containing all the devices/beacons information
     *                Arraylist is used to contain each one of the beacons REST calls since we have to do one per site ID
     */
    void onBeaconsQuery(ArrayList<JSONArray> beacons);

    /**
     * Triggered after a maps query is done.
     *
     * @param maps JSONArray containing all the map information
     */
    void onMapQuery(JSONArray maps);

    /**
     * Triggered after a virtual Beacons query is done.
     *
     * @param vbeacons JSONArray containing all the vBeacons information
     */
    void onVirtualBeaconQuery(JSONArray vbeacons);

    /**
     * Triggered after receiving client information
     *
     * @param clientInformation JSONObject containing all the client information
     */
    void onClientInformation(JSONObject clientInformation);

    /**
     * Triggered after requesting zone stats.
     *
     * @param zoneStats JSONObject containing all the zone stats information
     */
    void onZoneStatsUpdated(JSONObject zoneStats);

    /**
     * Triggered after a start RFDiags query for dashboard is done
     *
     * @param rfResponse JSONObject containing the response from the start RFDiag call, or null on failure
     * @param surveyType BLE, WiFi or Asset survey
     */
    void onRFDiagStartResponse(JSONObject rfResponse, Enum surveyType);

    /**
     * Triggered after a stop RFDiags query for dashboard is done
     *
     * @param rfResponse JSONObject containing the response from the stop RFDiag call, or null on failure
     * @param surveyType BLE, WiFi or Asset survey
     */
    void onRFDiagStopResponse(JSONObject rfResponse, Enum surveyType);
}
