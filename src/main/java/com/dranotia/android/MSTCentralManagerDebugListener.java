package com.dranotia.android;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Diagnostic callbacks. None has a body, so an implementer must provide all of them. The RF start
 * and stop responses take the status code as String and as int, in different positions.
 */
public interface MSTCentralManagerDebugListener {

    /**
     * Provides updates with the compass heading for devices that have compass support.
     *
     * @param heading magnetic north heading, in degrees, with 0 being magnetic north
     * @param calibrationAccuracy An enum value indicating the degree to which the compass is calibrated.
     * @param headingDetail 3-array of floats indicating the vector of local magnetic north from the device.
     */
    public void didUpdateHeading(double heading, int calibrationAccuracy, float[] headingDetail);


    /**
     * Delivers the response to a start RF recording request.
     *
     * @param statusCode status code of the response
     * @param isProxy whether the request went through a proxy
     * @param statusMessage status message of the response
     */
    public void onStartRFRecordingResponse(String statusCode, boolean isProxy, String statusMessage);
    /**
     * Delivers the response to a stop RF recording request.
     *
     * @param isProxy whether the request went through a proxy
     * @param statusMessage status message of the response
     * @param statusCode status code of the response
     */
    public void onStopRFRecordingResponse(boolean isProxy, String statusMessage, int statusCode);

    /**
     * Delivers the beacons that were sent.
     *
     * @param periodOfPlePacketsReceived beacons sent
     */
    public void onBeaconsSent(JSONArray periodOfPlePacketsReceived);

    /**
     * Delivers updates of the message send rate.
     *
     * @param messageThrottleUpdate send rate
     */
    public void onSendRateUpdate(long messageThrottleUpdate);
    /**
     * Delivers updates of the scan restart rate.
     *
     * @param milisUntilNextScanUpdate milliseconds until the next scan
     */
    public void onRestartScanRateUpdate(long milisUntilNextScanUpdate);
    /**
     * Delivers a count as an int, unlike the long counts in the timed-out and unanswered updates.
     */
    public void onMessageSentWithNoResponseCountUpdated(int messageSentWithNoResponseCount);

    /**
     * Delivers the PLE count and intercepts.
     *
     * @param pleCount PLE count
     * @param intercepts intercepts
     */
    public void onPleAndInterceptUpdate(int pleCount, int intercepts);
    /**
     * Delivers the result of a wifi location request.
     *
     * @param intercepts result flag
     */
    public void wifiLocationResponse(boolean intercepts);

    /**
     * Delivers a single long value. The historic variant below delivers a map of String keys to
     * Integer values.
     */
    public void onRequestInTimeInt(long inSyncTimeInt);
    public void onRequestInTimeIntHistoric(HashMap<String, Integer> requestInTimeHistoric);

    /**
     * Provides the timed out requests count with a date.
     *
     * @param timedOutCount timed out requests count
     * @param inDate date of the update
     */
    public void onTimedOutRequestCountUpdated(long timedOutCount, Date inDate);
    /**
     * Provides the unanswered requests count with a date.
     *
     * @param unansweredCount unanswered requests count
     * @param inDate date of the update
     */
    public void onUnansweredCountUpdated(long unansweredCount, Date inDate);

    /**
     * Site maps arrive as a raw JSONArray, together with the date of the update.
     */
    public void didReceivedAllMaps(JSONArray siteMaps, Date inDate);
    /**
     * The value is a double percentage, although the name says count.
     */
    public void onNoInternetCountUpdated(double noInternetUpdatePercentage);

    /**
     * gets the packets that were sent within a time period
     *
     * @param totalBytesReceived total bytes
     * @param totalPacketsReceived total packets
     * @param inDate date of the update
     */
    public void onLocationPacketStatsUpdated(long totalBytesReceived, long totalPacketsReceived, String inDate);
}
