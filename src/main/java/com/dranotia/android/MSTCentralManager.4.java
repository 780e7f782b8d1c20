package com.dranotia.android;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistNVWebSocketListener, MistRestApiQueryResponseListener,
        MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistVirtualBeaconListener
{

    private static final String TAG;

    private static boolean isRecordingCompleted;
    private String rfRecordingId;
    private String waypointName;
    public static boolean ERROR;
    public static boolean WARN;
    public static boolean INFO;
    public static boolean DEBUG;
    protected static String tag;
    Enum currentSurveyType;
    private String wifiTopic;
    private String assetsTopic;
    private boolean shouldUpdateAppAboutHeadingAccuracy;
    private JSONArray updatedRawAcceleration;
    private JSONArray updatedMagneticField;
    /** Status of the marker collection: "start", "accuracy", "stop" or "none". */
    private String collectionStatus;
    private int requestCounter;
    /**
     * Used to keep track of the marker location.
     */
    private int startX;
    private int startY;
    /**
     * -1 marks "no destination" for the marker's Motion flag.
     */
    private int endX;
    private int endY;
    /**
     * Used to keep track of the walk time.
     * Essentially keeps track of how long it has been since the user last moved.
     */
    private int walkSecondsCounter;
    /**
     * Used to know if the user is in data collection mode or in non data collection mode.
     */
    private boolean isDataCollectionOn;
    /**
     * Number of packets sent since the last dropped packet.
     */
    private int sentCount;
    /**
     * Used to set the comment that the user placed at a location.
     */
    private String comment;
    private LatLng commentedLocation;
    private String walkComment;
    /**
     * Used to know when the comment occurred.
     */
    private Date commentTime;
    /**
     * Used to know when the marker was set
     */
    private String dateMarkerVisited;
    private boolean isCommentingModeOn;
    /**
     * Used to make sure that a comment is sent 5 times.
     */
    private int commentCounter;
    private String[] siteIdArray;
    private boolean dwellingState;
    private String timeStamp;
    private boolean shouldSwitchToOSLocation;
    private boolean isStoreSiteMapListToLocalCloudCalled;
    private double sendDurationInBackgroundInMins;
    private AppMode appMode;
    private BackgroundState backgroundState;
    private int backgroundSendCounter;
    private boolean shouldStopAndDisconnect;
    private long sendStart;
    private long restStart;
    /**
     * Used to calculate the latency.
     */
    private long responseLatency;
    private double backendLatency;
    private long responseSeqNum;
    private long responseWebsocketCounter;
    private long unansweredRequests;
    private long timedOutRequests;
    /**
     * Metrics
     */
    private long totalRequests;
    private long webSocketCounter;
    private int numMessageSentWithNoResponseCounter;
    private long noInternet;
    private long mapChangeCounter;

    /**
     * Used to report a spotted vbeacon.
     */
    private boolean didSpotVbeacon;
    private Date vbeaconSpotDate;
    private boolean shouldSendLocationResponseAlways;
    /**
     * Read for each send and incremented once per send attempt, including queued-only ones.
     */
    private volatile AtomicLong seqNum;
    private boolean didGetBeacons;
    private int staticX;
    private int staticY;
    private JSONObject messageObject;
    private final Lock lock;
    private String StartDwell;
    private boolean SDP;
    private String EndDwell;
    private boolean EDP;
    private Date currentDateTime;
    private boolean isFirstTime;

    private boolean isSending;
    /**
     * Null until the map list arrives. While null and site ids are known, a map change triggers a
     * maps query instead of a cache lookup.
     */
    private JSONArray mapCache;
    private volatile boolean isMapRequested;
    /**
     * Starts as true, so nothing reaches the socket until it is cleared.
     */
    private volatile boolean queueOnly = true;
    private String mapIdFromLEResult;

    public enum SurveyType
    {
        NONE, BLE, WIFI, ASSETS
    }

    /**
     * Network Manager Interface
     */
    private MistNVWebSocketManager webSocketManagerProducer;
    private MistBeaconManager mistBeaconManager;
    private MistSensorManager mistSensorManager;
    private MistLocationManager mistLocationManager;
    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private JSONArray updatedLinearAcceleration;
    private JSONArray updatedMagneticHeading;

    private static String macAddr;
    Context context;

    private MSTMap mstMap;

    private MistRestApiManager mistRestApiManager;

    private void sendInformation(boolean shouldMessageBeSent, JSONObject deviceInformation)
    {
        JSONObject tempMessageObject = new JSONObject();
        try
        {
            // Swap out the shared message under the lock so producers can keep filling a fresh
            // object while this one is sent. Anything added after the swap goes into the next
            // packet.
            synchronized (lock)
            {
                tempMessageObject = messageObject;
                messageObject = new JSONObject();
            }
        } catch (ConcurrentModificationException exp)
        {
            // A failed swap turns this cycle into a drop: the branch below is skipped and
            // sentCount restarts at zero.
            tempMessageObject = null;
            shouldMessageBeSent = false;
            if (ERROR) MistLog.e(tag, "ConcurrentModificationException");
        }  /** Have tempMessageObject reference messageObject and create a new messageObject hence releasing the lock */
        isSending = false;/** Make sure not to send anything to the server if an error has occurred. Let the remote server decide how to handle incomplete/corrupt data  */
        try
        {
            if (shouldMessageBeSent)
            {
                 {
                    if (isFirstTime)
                    {
                        if (didGetBeacons)
                        {
                            if (INFO)
                                MistLog.i("Mist Info", "Got the beacons");
                        } else
                        {
                            if (INFO)
                                MistLog.i("Mist Info", "Waiting for beacons");
                        }
                    }
                    if (INFO) MistLog.i(tag, "Begin sending JSON. Waiting for LE results");
                    if (mstCentralManagerListener != null)
                    {
                        mstCentralManagerListener.receivedLogMessageForCode("Begin sending JSON. Waiting for LE results", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
                        mstCentralManagerListener.receivedVerboseLogMessage("Begin sending JSON. Waiting for LE results");
                    }
                    if (mstCentralManagerIndoorOnlyListener != null)
                    {
                        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Begin sending JSON. Waiting for LE results", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
                        mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage("Begin sending JSON. Waiting for LE results");
                    }
                    // The background budget is counted in sends, not time. For example, 2.5
                    // minutes gives 2.5 * 60 = 150 sends before the state moves to Resting.
                    // Foreground sends never touch the counter.
                    if (appMode == AppMode.FOREGROUND ||
                            (backgroundState == BackgroundState.Sending && backgroundSendCounter < (sendDurationInBackgroundInMins * 60))
                            )
                    {
                        if (appMode == AppMode.BACKGROUND)
                        {
                            // Only the first background send of a burst records sendStart.
                            if (++backgroundSendCounter == 1)
                            {
                                sendStart = System.currentTimeMillis();
                            }
                        }

                        if (tempMessageObject != null)
                        {
                            // While queueOnly is set, the message is built and dropped without
                            // going to the socket. Metrics, logs and the sequence number still
                            // advance below.
                            if (!queueOnly)
                            {
                                totalRequests++;
                                String requestSentAt = tempMessageObject.optString("Date");
                                String requestGotSentAt = Utils.getDateString();
                                tempMessageObject.put("DateSent", requestGotSentAt);
                                context.getSharedPreferences("mist", Context.MODE_PRIVATE);

                                try
                                {
                                    // WIFI and ASSETS surveys send under their own topic, keyed by
                                    // the device MAC. The beacon list is replaced by the device
                                    // block, so the server sees no beacons for these types.
                                    if(currentSurveyType.equals(SurveyType.WIFI)){
                                        deviceInformation.put("UniqueID",macAddr);
                                        tempMessageObject.put("Topic",wifiTopic);
                                        tempMessageObject.put("HashKey",macAddr);
                                        tempMessageObject.remove("Beacon");
                                        tempMessageObject.put("Device",deviceInformation);
                                        tempMessageObject.put("DateSent",requestGotSentAt);
                                        this.webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(tempMessageObject),
                                                seqNum.get(), webSocketCounter, requestSentAt);

                                    }else if(currentSurveyType.equals(SurveyType.ASSETS)) {
                                        deviceInformation.put("UniqueID",macAddr);
                                        tempMessageObject.put("Topic",assetsTopic);
                                        tempMessageObject.put("HashKey",macAddr);
                                        tempMessageObject.remove("Beacon");
                                        tempMessageObject.put("Device",deviceInformation);
                                        tempMessageObject.put("DateSent",requestGotSentAt);
                                        this.webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(tempMessageObject),
                                                seqNum.get(), webSocketCounter, requestSentAt);
                                    }
                                    else {
                                            this.webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(tempMessageObject),
                                                    seqNum.get(), webSocketCounter, requestSentAt);

                                    }
                                }catch(Exception e) {
                                    Log.e(TAG,"Exception in sendInformation : "+e.getMessage());
                                }
                                numMessageSentWithNoResponseCounter++;
                                requestCounter++;

                            }
                        }
                        // This also resets when nothing was actually sent, including queued-only
                        // cycles and a null message.
                        noInternet = 0; // reset the no-internet counter
                    } else if (backgroundState == BackgroundState.Sending && backgroundSendCounter >= (sendDurationInBackgroundInMins * 60))
                    {
                        backgroundState = BackgroundState.Resting;
                        restStart = System.currentTimeMillis();
                        shouldStopAndDisconnect = true;
                    }


                    // Runs on every send attempt, whether the packet went out, was held back or
                    // the background budget ran out.
                    checkIfCorrectiveActionNeedsToBeTaken();

                    // The sequence number goes up after the send, so the packet carries the value
                    // from before the increment, while the debug line below logs the value after
                    // it. It goes up even when queueOnly is set or the message was null, so
                    // numbers can be skipped on the server side.
                    seqNum.incrementAndGet();
                    if (DEBUG) MistLog.d(tag, String.format(Locale.US, "Sending packet %s with seq number %d and websocket counter %d", tempMessageObject != null ? tempMessageObject.toString() : null, seqNum.get(), webSocketCounter));

                    sentCount++;
                    String message = new Date().toString();
                    sendMetrics(deviceInformation, message);
                    sendLogs(deviceInformation, message);
                }
            } else
            {
                if (WARN) MistLog.w(tag, String.format(Locale.US, "Dropping packet with seq num %d and websocket num %d", seqNum.get(), webSocketCounter));
                sentCount = 0;
            }

        }
        catch (ConcurrentModificationException e)
        {
            if (WARN) MistLog.w(tag, String.format(Locale.US, "Dropping the packet with seq number %d and websocket counter %d", seqNum.get(), webSocketCounter));
            sentCount = 0;
            // A concurrent change while sending also drops the packet. When both flags allow it,
            // the app still gets a position from the OS location so it is not left without one.
            if (shouldSendLocationResponseAlways && shouldSwitchToOSLocation)
            {
                Location currentOSLocation = mistLocationManager.getCurrentLocation();
                Date currentTimeObject = new Date();
                if (currentOSLocation != null)
                {
                    if (INFO) MistLog.i(tag, "onLocationUpdated: lat = " + currentOSLocation.getLatitude() + ", lng = " + currentOSLocation.getLongitude());
                    if (mstCentralManagerListener != null)
                    {
                        mstCentralManagerListener.onLocationUpdated(new LatLng(currentOSLocation.getLatitude(), currentOSLocation.getLongitude()), null, SourceType.OS, currentTimeObject);
                    }
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    private void changeMapIfRequired()
    {
        try
        {
            if(mistBeaconManager != null)
            {
                JSONArray tempJson = mistBeaconManager.getBeaconInformation();
                if(tempJson != null && tempJson.length() > 0)
                {
                    JSONObject finalJson = new JSONObject();
                    finalJson.put("Beacon", tempJson);
                    MistLog.w(tag, "H% : temp beacon is : " + tempJson.toString());
                   String mapId = LocalCloud.getInstance().getMapId(finalJson);
                    if (mapId != null && mapId.trim().length() != 0)
                    {
                        // Reload when there is no map yet, when the beacons point to a map other
                        // than the last one recorded here, or when they point to a map other than
                        // the one shown.
                        if (  /* Check if the same map needs to be loaded because of new event */
                              (mstMap == null) || !mapId.equals(mapIdFromLEResult) || (!mstMap.mapId.equals(mapId))) {
                            // With no cached map list but known site ids, ask for the list once.
                            // isMapRequested keeps repeated beacon scans from sending more queries
                            // while one is pending.
                            if (mapCache == null && siteIdArray != null) {
                                if (!isMapRequested) {
                                    isMapRequested = true;
                                    mistRestApiManager.sendMapsQuery(siteIdArray);
                                }
                            }

                            else {
                                // Record the id before loading from the cache so the next scan
                                // with the same beacons does not count as a change.
                                mapIdFromLEResult = mapId;
                                getMapDetailsFromCache();
                                mapChangeCounter++;
                            }
                        }

                    }
                }

            }
        }
        catch(Exception ex)
        {
            MistLog.e(tag,ex.getMessage());
        }
    }
    private void storeSiteMapListToLocalCloud()
    {
        try
        {
                JSONArray mapInfo = getListOfAllMapsBelongsToSameSite(mstMap.getSiteId());
                // The list is stored at most once per instance. An empty but non-null list still
                // counts as stored. A null mstMap ends in the catch below.
                if (mapInfo != null  && isStoreSiteMapListToLocalCloudCalled != true)
                {
                isStoreSiteMapListToLocalCloudCalled = true;
                LocalCloud.getInstance().storeMapInfo(mapInfo);
                }
         }
        catch (Exception e) {
            MistLog.e(TAG, e.getMessage());
        }

    }
    private JSONArray getListOfAllMapsBelongsToSameSite(String mapSiteId) throws JSONException
    {
        JSONArray mapListToStoreInLocalCloud = new JSONArray();

        // A null or empty site id yields null, not an empty array, and so stops the store above.
        // mapCache must be non-null past this point.
        if(mapSiteId == null || "".equals(mapSiteId))
        {
            return null;
        }
        for(int count = 0; count < mapCache.length(); count++)
        {
            JSONObject mapItem = mapCache.getJSONObject(count);
            String myMapSite = "site_id";
            // Entries without a site_id key are skipped, not treated as errors.
            if (mapItem.has(myMapSite) && mapItem.getString(myMapSite).equals(mapSiteId))
            {
                mapListToStoreInLocalCloud.put(mapItem);
            }

        }
        return mapListToStoreInLocalCloud;
    }
    private void getTestDataToSendIfApplicable(JSONObject messageObject)
    {
        try
        {
            JSONObject markerEvent = null;
            String marker = "Marker";
            if (collectionStatus.equals("start"))
            {
                markerEvent = getMarkerJSONObject();

            }
            if (collectionStatus.equals("accuracy"))
            {
                markerEvent = getMarkerJSONObject();
            }

            // The marker for "stop" is built before the status is set to "none". It therefore
            // reports completion and a COMPLETED recording status, and is sent only once.
            if (collectionStatus.equals("stop"))
            {
                markerEvent = getMarkerJSONObject();
                collectionStatus = "none";
            }
            if (isDataCollectionOn)
            {
                // The walk comment is attached only in data collection mode and only to a marker,
                // with line breaks removed.
                if (walkComment != null && markerEvent != null)
                {
                    String comment = "Comment";
                    markerEvent.put(comment, walkComment.replace("\n",""));
                }
            }

            if (markerEvent != null && messageObject != null)
            {
                messageObject.put(marker, markerEvent);
            }
            // A spotted vbeacon is reported in a single packet and then cleared.
            if (didSpotVbeacon && messageObject != null)
            {
                String vbeacon = "Vbeacon";
                messageObject.put(vbeacon, "Spotted a vbeacon at " + vbeaconSpotDate.toString());
                didSpotVbeacon = false;
                vbeaconSpotDate = null;
            }

            if (isCommentingModeOn && messageObject != null)
            {
                // Counts 0 to 4 attach the note, so five packets carry it. The sixth call sends
                // nothing, then resets the counter and ends commenting mode. A null commentTime or
                // commentedLocation ends in the NPE catch, which drops the whole marker step.
                if (commentCounter < 5)
                {
                    JSONObject notesInfo = new JSONObject();

                    String date = "Date";
                    notesInfo.put(date, commentTime.toString());
                    String location = "Location";
                    notesInfo.put(location, commentedLocation.latitude + ", " + commentedLocation.longitude);
                    String comment = "Comment";
                    notesInfo.put(comment, this.comment);
                    String notes = "Notes";
                    messageObject.put(notes, notesInfo);
                    commentCounter++;
                } else
                {
                    commentCounter = 0;
                    isCommentingModeOn = false;
                }

            }
        } catch (JSONException | NullPointerException e)
        {
            if(ERROR) MistLog.e("MistError", "Error in marker");
        }
    }
    private JSONObject getMarkerJSONObject() throws JSONException
    {
        JSONObject markerInfo = new JSONObject();
        String collection = "Collection";
                        markerInfo.put(
                                collection,
                                collectionStatus.equals("stop") || collectionStatus.equals("none") ? "collection is completed" :
                                        "collection is in progress");
        if (DEBUG) MistLog.d(tag, "Collection is in progress");

        String date = "Date";
        markerInfo.put(date, dateMarkerVisited);

        String actual = "Actual";
        JSONObject startPointInfo = new JSONObject();
        startPointInfo.put("X", startX);
        startPointInfo.put("Y", startY);
        markerInfo.put(actual, startPointInfo);

        String dest = "Dest";
        JSONObject destPointInfo = new JSONObject();
        destPointInfo.put("X", endX);
        destPointInfo.put("Y", endY);
        markerInfo.put(dest, destPointInfo);

        String current = "Current";
        JSONObject staticLocationInfo = new JSONObject();
        staticLocationInfo.put("X", staticX);
        staticLocationInfo.put("Y", staticY);
        markerInfo.put(current, staticLocationInfo);
        markerInfo.put("StaticX", staticX);
        markerInfo.put("StaticY", staticY);

        markerInfo.put("dwell", dwellingState);
        markerInfo.put("timestamp", timeStamp);
        markerInfo.put("StartDwell", StartDwell);
        markerInfo.put("SDP", SDP);
        markerInfo.put("EndDwell", EndDwell);
        markerInfo.put("EDP", EDP);
        // Dwell start and end are one-shot: they go out in this marker and are cleared, so the
        // next marker does not repeat them.
        SDP = false;
        StartDwell = "";
        EDP = false;
        EndDwell = "";

        String motion = "Motion";
        // -1 in either end coordinate means there is no destination, so no motion. A destination
        // resets the walk timer.
        if (endX != -1 && endY != -1)
        {
            markerInfo.put(motion, 1);
            walkSecondsCounter = 0;
        } else
        {
            markerInfo.put(motion, 0);
        }

        // Recording fields are sent only while a recording id is set. "accuracy" markers carry no
        // RecordingStatus. "stop" sets the static completion flag, which outlives this instance.
        if(!TextUtils.isEmpty(rfRecordingId)) {
            markerInfo.put("RecordingId", rfRecordingId);
            markerInfo.put("WaypointName", waypointName);
            if (collectionStatus.equalsIgnoreCase("start")) {
                markerInfo.put("RecordingStatus", "IN_PROGRESS");
            } else if (collectionStatus.equalsIgnoreCase("stop")) {
                markerInfo.put("RecordingStatus", "COMPLETED");
                isRecordingCompleted = true;
            }
        }
        return markerInfo;
    }
    private void getMapDataToSend(JSONObject messageObject) throws JSONException
    {
        // ppm must be positive to avoid a division by zero. The origin is divided by ppm and
        // rounded to 3 decimals, e.g. 1000 / 3 = 333.333.
        if (mstMap != null && mstMap.ppm > 0 && messageObject != null)
        {
            double editOriginX = mstMap.originX / mstMap.ppm;
            editOriginX = Math.round(editOriginX * Math.pow(10, 3)) / Math.pow(10, 3);
            String originX = "originX";
            messageObject.put(originX, editOriginX);

            double editOriginY = mstMap.originY / mstMap.ppm;
            editOriginY = Math.round(editOriginY * Math.pow(10, 3)) / Math.pow(10, 3);
            String originY = "originY";
            messageObject.put(originY, editOriginY);
        }
    }
    private void getLatencyDataToSend(JSONObject messageObject) throws JSONException
    {
        System.out.println("Socket: RTT: " + responseLatency + " CloudRTT: " + backendLatency );
        String latency = "Latency";
        // -1 marks "no new value". Each figure is sent in one packet only and then reset, so a
        // value that is not refreshed does not appear again.
        if (responseLatency > -1 && messageObject != null)
        {
            messageObject.put(latency, responseLatency);
            responseLatency = -1;
        }
        String cloudLatency = "CloudLatency";
        if (backendLatency > -1 && messageObject != null)
        {
            messageObject.put(cloudLatency, backendLatency);
            backendLatency = -1;
        }
        String rspSeqNum = "RspSeqNum";
        if (responseSeqNum > -1 && messageObject != null)
        {
            messageObject.put(rspSeqNum, responseSeqNum);
            responseSeqNum = -1;
        }
        String rspWSNum = "RspWSNum";
        if (responseWebsocketCounter > -1 && messageObject != null)
        {
            messageObject.put(rspWSNum, responseWebsocketCounter);
            responseWebsocketCounter = -1;
        }
        String outStandingReqs = "OutstReqs";
        if (unansweredRequests > -1 && messageObject != null) {
            messageObject.put(outStandingReqs, unansweredRequests);
            unansweredRequests = -1;
        }
        String timedOutReqs = "TimeOutReqs";
        if (timedOutRequests > -1 && messageObject != null) {
            messageObject.put(timedOutReqs, timedOutRequests);
            timedOutRequests = -1;
        }
    }
    private void getSensorDataToSend(JSONObject messageObject) throws JSONException
    {

      { // TODO Need to re-check if this is the fastest way to get access to sync from/to socket thread and the producer thread
            try
            {
                 {
                    if (mistSensorManager != null && mistSensorManager.isSensorCollectionOn())
                    {
                        if(currentDateTime != null)
                        {
                            JSONArray tempDeviceAcceleration = null;

                            try
                            {
                                // Either tryLock succeeds or lock() blocks until it does, so the
                                // lock is held exactly once here and the single unlock in finally
                                // matches it.
                                if (!lock.tryLock())
                                    lock.lock();

                                // Linear acceleration is read but not replaced, so the same array
                                // goes out again until a producer swaps it.
                                tempDeviceAcceleration = updatedLinearAcceleration;

                            }
                            finally
                            {
                                lock.unlock();
                            }
                            if (tempDeviceAcceleration == null)
                            {
                                tempDeviceAcceleration = new JSONArray();
                            }
                            String linearAcc = "LinearAcc";
                            messageObject.put(linearAcc, tempDeviceAcceleration);
                        }
                        else {
                            String linearAcc = "LinearAcc";
                            messageObject.put(linearAcc, new JSONArray());
                        }

                        getCompassInformation(messageObject);
                        getAltitudeInformation(messageObject);

                        getGyroscope(messageObject);
                        getGameRotationVector(messageObject);
                        getDisplayOrientation(messageObject);
                        getGravity(messageObject);
                        getRawAcceleration(messageObject);
                        getMagneticField(messageObject);

                    }
                }
            } catch (NullPointerException e)
            {
                if(ERROR) MistLog.e(tag, "NPE error while getting sensor data to send" + " " + e.getMessage());
            }

        }
    }

    private void getCompassInformation(JSONObject messageObject) throws JSONException
    {
        JSONArray tempCompass = null;
        try
        {
            if (!lock.tryLock())
                lock.lock(); // TODO Need to re-check if this is the fastest way to get access to sync from/to socket thread and the producer thread
            tempCompass = updatedMagneticHeading;
        } finally
        {
            lock.unlock();
        }
        // A missing heading still sends an empty array under the key.
        if (tempCompass == null)
        {
            tempCompass = new JSONArray();
        }
        String compass = "Compass";
        messageObject.put(compass, tempCompass);
        // The calibration prompt goes to listeners once per time the flag is set.
        if (shouldUpdateAppAboutHeadingAccuracy)
        {
            if (mstCentralManagerListener != null)
                mstCentralManagerListener.onMistRecommendedAction("The Compass isn't calibrated. This will affect accuracy. Please move the device in a figure 8 movement till this message disappears.");
            if (mstCentralManagerIndoorOnlyListener != null)
                mstCentralManagerIndoorOnlyListener.onMistRecommendedAction("The Compass isn't calibrated. This will affect accuracy. Please move the device in a figure 8 movement till this message disappears.");
            shouldUpdateAppAboutHeadingAccuracy = false;
        }
    }
    private void getRawAcceleration(JSONObject messageObject) throws JSONException
    {
        try
        {
            if (!lock.tryLock())
                lock.lock(); // TODO Need to re-check if this is the fastest way to get access to sync from/to socket thread and the producer thread
            // Raw acceleration is drained: each sample goes out in one packet only, and the field
            // gets a new empty array under the same lock.
            JSONArray tempRawAccArray = updatedRawAcceleration;
            updatedRawAcceleration = new JSONArray();
            if (tempRawAccArray == null)
            {
                tempRawAccArray = new JSONArray();
            }
            String rawAcc = "RawAcc";
            messageObject.put(rawAcc, tempRawAccArray);
        } finally
        {
            lock.unlock();
        }
    }
    private void getMagneticField(JSONObject messageObject) throws JSONException
        {
            try
            {
                if (!lock.tryLock())
                    lock.lock(); // TODO Need to re-check if this is the fastest way to get access to sync from/to socket thread and the producer thread

                // Magnetic field samples are drained the same way, so each is sent once.
                JSONArray tempMagneticFieldArray = updatedMagneticField;
                updatedMagneticField = new JSONArray();
                if (tempMagneticFieldArray == null)
                {
                tempMagneticFieldArray = new JSONArray();
                }
                String compass = "MagneticField";
                messageObject.put(compass, tempMagneticFieldArray);

            } finally
            {
            lock.unlock();
            }
        }
}
