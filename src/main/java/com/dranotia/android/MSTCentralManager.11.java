package com.dranotia.android;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistNVWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistVirtualBeaconListener {
    private static volatile boolean enabledPacketLogging;
    private final Runnable prepareDataTask;
    Enum currentSurveyType;
    private MistNVWebSocketManager webSocketManagerProducer;
    private MistRestApiManager mistRestApiManager;
    private MistBeaconManager mistBeaconManager;
    private volatile boolean isConnected;
    private volatile Handler prepareDataHandler;
    private volatile HandlerThread prepareDataHandlerThread;
    private String waypointName;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private JSONObject clientInformation;
    private int collectionCounter;
    private volatile boolean isStartRfRecordingInitiated;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int staticX;
    private int staticY;
    private String collectionStatus;
    private String walkToolTopic;
    private String walkComment;
    private String rfRecordingId;
    private Date startTime;
    private Date endTime;
    private int walkSecondsCounter;
    private double velocity;
    private double slope;
    private String dateMarkerVisited;
    private boolean isDataCollectionOn;
    private int compassOffset;
    private boolean useOffset;
    private double drOffsetHeading;
    private double drClientHeading;
    private JSONObject messageObject;
    private boolean isCommentingModeOn;
    private String comment;
    private Date commentTime;
    private LatLng commentedLocation;
    private int commentCounter;
    private boolean didSpotVbeacon;
    private Date vbeaconSpotDate;
    private final String sdkName;
    private HashMap<String, Integer> requestInTimeIntsHistoric;
    private boolean shouldSendPressure;
    private boolean dDead;
    private String appName;
    private String appVersion;
    private volatile boolean shouldSendDRInternalsAlways;
    private boolean isWriteDRResultEnabled;
    private static boolean isRecordingCompleted;
    private static volatile boolean isFirstDRInternalData;
    public static boolean ERROR;
    public static boolean DEBUG;
    public static boolean VERBOSE;
    protected static String tag;
    private static SharedPreferences sharedPref;
    private static String macAddr;
    private MistLocationAdvanceListener mistLocationAdvanceListener;
    private MistVirtualBeaconManager mistVirtualBeaconManager;
    private static int logLevel;
    private static int userLogLevel;
    Context context;

    /**
     * Fills the marker, vbeacon and notes parts of messageObject for the current collection state.
     * An endX or endY of -1 means a static marker with no destination. A null collectionStatus,
     * commentTime or commentedLocation ends in the NullPointerException branch, and the remaining
     * steps are skipped.
     */
    private void sendDataCollectionData(JSONObject request) {
        JSONObject sendMsg = new JSONObject();
        try {
            JSONObject markerInfo = new JSONObject();
            if ((endX != -1) && (endY != -1)) {
                markerInfo.put("Date", dateMarkerVisited);
                JSONObject actual = new JSONObject();
                actual.put("X", startX);
                actual.put("Y", startY);
                markerInfo.put("Actual", actual);
                JSONObject dest = new JSONObject();
                dest.put("X", endX);
                dest.put("Y", endY);
                markerInfo.put("Dest", dest);
            }
            if (collectionStatus.equals("start"))
            {
                markerInfo.put("Collection", "collection is in progress");
                // Motion 1 means walking toward the destination, and it restarts the per-walk
                // seconds counter.
                if ((endX != -1) && (endY != -1)) {
                    markerInfo.put("Motion", 1);
                    walkSecondsCounter = 0;
                } else {
                    markerInfo.put("Motion", 0);
                }

            }
            if (collectionStatus.equals("accuracy")) {
                markerInfo.put("Collection", "collection is in progress");
                if ((endX != -1) && (endY != -1)) {
                    markerInfo.put("Motion", 1);
                    walkSecondsCounter = 0;
                } else {
                    markerInfo.put("Motion", 0);
                }
            }
            if (isDataCollectionOn && walkComment != null) {
                String commentText = walkComment;
                // Newlines are removed so the comment is stored as a single line.
                commentText = commentText.replace("\n", "");
                markerInfo.put("Comment", commentText);
            }
            if (messageObject != null)
                messageObject.put("Marker", markerInfo);
            // The spot flag is cleared only once the note has been written into a message. Without
            // a messageObject the spot is kept for a later call.
            if (didSpotVbeacon) {
                if (messageObject != null) {
                    messageObject.put("Vbeacon", "Spotted a vbeacon at " + vbeaconSpotDate.toString());
                    didSpotVbeacon = false;
                    vbeaconSpotDate = null;
                }
            }
            // A note is attached to five consecutive messages. On the sixth call commenting mode
            // turns itself off and the counter resets.
            if (isCommentingModeOn) {
                if (commentCounter < 5) {
                    JSONObject comment = new JSONObject();
                    comment.put("Date", commentTime.toString());
                    comment.put("Location", commentedLocation.latitude + ", " + commentedLocation.longitude);
                    comment.put("Comment", this.comment);
                    messageObject.put("Notes", comment);
                    commentCounter++;
                } else
                {
                    commentCounter = 0;
                    isCommentingModeOn = false;
                }
            }

            // The envelope is only built while walking, with both end coordinates set and status
            // "start" or "accuracy".
            if (((endX != -1) && (endY != -1)) && (collectionStatus.equals("start") || collectionStatus.equals("accuracy"))) {
				sendMsg.put("topic", walkToolTopic);
				sendMsg.put("Request", request);
				sendMsg.put("HashKey", "");
				
				sendMsg.put("Date", getDateString());
				sendMsg.put("MistID", getMistUUID());
				sendMsg.put("TestID", sdkName);
				
                // AppID falls back to "Unknown" only when a name or version is still null after
                // the MistInfoCollector fallback.
                if (this.getAppName() != null && this.getAppVersion() != null) {
                    sendMsg.put("AppID", this.getAppName() + " " + this.getAppVersion());
                } else {
                    sendMsg.put("AppID", "Unknown");
                }

				JSONObject Device = new JSONObject();
				{
					Device.put("UniqueID", getMistUUID());
					Device.put("Model", MistInfoCollector.getModelInfo());
				}
				sendMsg.put("Device", Device);
			}
        } catch (JSONException e) {
            if (ERROR) {
                MistLog.e(tag, "JSON exception in sending data collection data");
            }
        } catch (NullPointerException e) {
            if (VERBOSE) {
                MistLog.e(tag, "Null pointer exception in sendStaticData");
            }

        }
    }

    protected void setMarkerInformation(String ts, int startX, int startY, int endX, int endY, String comment) {
        this.dateMarkerVisited = ts;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.walkComment = comment;
        this.staticX = startX;
        this.staticY = startY;
        this.rfRecordingId = "";
        this.waypointName = "";
    }

    /**
     * Setting endX and endY to -1 marks a static point, which sendDataCollectionData reports with
     * Motion 0 and no Actual or Dest.
     */
    private void setMarkerInformation(String ts, int startX, int startY) {
        this.dateMarkerVisited = ts;
        this.startX = startX;
        this.startY = startY;
        this.endX = -1;
        this.endY = -1;
        this.staticX = startX;
        this.staticY = startY;
        this.rfRecordingId = "";
        this.waypointName = "";
    }

    /**
     * The delegate clears rfRecordingId, so the id must be assigned after the call and not before.
     */
    private void setMarkerInformation(String ts, int startX, int startY, String rfRecordingId) {
        this.setMarkerInformation(ts, startX, startY);
        this.rfRecordingId = rfRecordingId;
    }

    /**
     * The waypoint name is set last for the same reason, because the chained call resets it to "".
     */
    public void setMarkerInformation(String ts, int startX, int startY, String rfRecordingId, String waypointName) {
        this.setMarkerInformation(ts, startX, startY, rfRecordingId);
        this.waypointName = waypointName;
    }

    public void startRFDiagRecording(String floorname, String siteId, String surveyId, String surveyName, Enum surveyType, String customMac) {
        if (isConnected) {
            isRecordingCompleted = false;
            isFirstDRInternalData = true;
            isStartRfRecordingInitiated = true;
            String dateTime = String.format("%1s", getDateStringForRFRecording());
            currentSurveyType = surveyType;
            // An empty or null customMac falls back to the stored "client_mac" preference, or ""
            // if none is stored. macAddr is static and shared by every instance.
            if (TextUtils.isEmpty(customMac)) {
                macAddr = sharedPref.getString("client_mac", "");
            } else
                macAddr = customMac;
            mistRestApiManager.startRFDiagRecording(dateTime, siteId, surveyId, surveyType, macAddr);
        } else {
            if (mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onStartRFRecordingResponse("", false, "Websocket is not connected");
            }
        }
    }

    public void stopRFDiagRecording(String recordingId, String siteId, Enum surveyType) {
        if (isConnected) {
            isStartRfRecordingInitiated = false;
            mistRestApiManager.stopRFDiagRecording(recordingId, siteId, surveyType);
            // The survey type is reset only after the stop request has been issued.
            currentSurveyType = SurveyType.NONE;

        } else {
            if (mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onStopRFRecordingResponse(false, "Websocket is not connected", 0);
            }
        }
    }


    /**
     * Throws on a null status. "start" and "accuracy" begin a new collection and zero the counter.
     */
    public void setCollectionStatus(String collectionStatus) {
        this.collectionStatus = collectionStatus;
        if (this.collectionStatus.equals("start") || this.collectionStatus.equals("accuracy")) {

            collectionCounter = 0;
        }
    }

    private double calculateDistance() {
        return Math.sqrt(Math.abs((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY)));
    }

    /**
     * Leaves velocity at its previous value when the elapsed time is 0 s or less, or when either
     * time is unset. For example, a distance of 5 over 10 s gives 0.5 units per second.
     */
    private void calculateVelocity() {
        if (DEBUG) {
            MistLog.d("Mist Debug", "Velocity Start Time: " + startTime);
            MistLog.d("Mist Debug", "Velocity End Time: " + endTime);
        }
        if (calculateTotalTimeInSecs() > 0)
            velocity = calculateDistance() / (calculateTotalTimeInSecs());
    }

    /**
     * Uses whole seconds, since the milliseconds are divided as longs before widening. For
     * example, 9999 ms counts as 9 s. Returns 0 when either time is missing.
     */
    private double calculateTotalTimeInSecs() {
        if (endTime != null && startTime != null)
            return (endTime.getTime() - startTime.getTime()) / 1000L;
        else
            return 0;
    }

    /**
     * POSITIVE_INFINITY marks a vertical walk with endX equal to startX, and calculateNextX and
     * calculateNextY test for exactly this value. Any other slope is finite because the divisor is
     * non-zero.
     */
    private void calculateSlope() {
        if (endX != startX) {
            this.slope = (double) (endY - startY) / (endX - startX);
        } else {
            this.slope = Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Projects a point along the line from start toward the end marker after the given seconds.
     * The x step is the distance covered, velocity times time, divided by sqrt(slope² + 1). For
     * example, start (0,0), end (3,4), velocity 1 and 5 s give a slope of 4/3, so nextX = 5 /
     * (5/3) = 3.
     */
    private double calculateNextX(int elapsedTimeInSecs) {
        double nextX;
        if (slope != Double.POSITIVE_INFINITY) {
            nextX = startX + (elapsedTimeInSecs * velocity / Math.sqrt(slope * slope + 1));
        } else {
            nextX = startX;
        }
        return nextX;
    }

    /**
     * Follows the same line as calculateNextX, so the example (0,0) to (3,4) at 5 s gives nextY =
     * 3 * 4/3 = 4. When slope is the vertical marker value, y alone advances by velocity times
     * time.
     */
    private double calculateNextY(int elapsedTimeInSecs) {
        double nextY;
        if (slope != Double.POSITIVE_INFINITY) {
            nextY = startY + (calculateNextX(elapsedTimeInSecs) - startX) * slope;
        } else {
            nextY = startY + elapsedTimeInSecs * velocity;
        }
        return nextY;
    }


    protected int getCollectionCounter() {

        // Reading the counter while the status is "stop" also resets it to 0.
        if (collectionStatus.equals("stop"))
            collectionCounter = 0;
        return collectionCounter;
    }

    protected void startCommenting() {
        isCommentingModeOn = true;
    }

    protected void stopCommenting() {
        isCommentingModeOn = false;
    }

    protected void setCommentingLocation(LatLng latLng) {
        commentedLocation = latLng;
    }

    protected void setComment(String comment) {
        this.comment = comment;
    }

    protected void setCommentTime(Date commentTimeStamp) {
        this.commentTime = commentTimeStamp;
    }
    public void setAppInformation(String appName, String appVersion){
        this.appName = appName;
        this.appVersion = appVersion;
    }

    private String getAppName(){
        // A null or empty name set by the host falls back to the value MistInfoCollector reads
        // from the context.
        return TextUtils.isEmpty(appName) ? MistInfoCollector.getAppName(context): appName;
    }

    private String getAppVersion(){
        return TextUtils.isEmpty(appVersion) ? MistInfoCollector.getAppVersion(context): appVersion;
    }
    /**
     * Sets both the current and the user-chosen level to the same value.
     */
    private void setLogLevel(int logLevel){
        MSTCentralManager.logLevel = logLevel;
        MSTCentralManager.userLogLevel = logLevel;
    }

    public String getDeviceInformation(){
        if( clientInformation == null)return "Mist ID: "+getMistUUID();
        else
        return "Name: "+clientInformation+"\nMist ID: "+ getMistUUID();

    }

    private void provideBeaconInfoForDebug(JSONArray beaconInfo) {
        try {

            // The toString round trip builds a separate array, so the RSSICount fields are added
            // to the copy and not to the caller's beacon info. An entry without "RSSIs" throws,
            // and then nothing reaches the listener.
            JSONArray jsonArray = new JSONArray(beaconInfo.toString());

            for (int i = 0; i < beaconInfo.length(); i++) {
                jsonArray.getJSONObject(i).put("RSSICount", jsonArray.getJSONObject(i).getJSONArray("RSSIs").length());
            }
            if (mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onBeaconsSent(jsonArray);

                if (DEBUG) {
                    MistLog.d(tag, "Beacon Info for host application: " + jsonArray.toString());
                }
            }
        } catch (JSONException e) {
            if (ERROR) {
                MistLog.e(tag, "JSON error while creating JsonArray of beacon info for debug. " + e.getMessage());
            }
        }

    }

    private void providePleAndInterceptForDebug(JSONObject payload) {
        try {
            if (payload != null && mstCentralManagerDebugListener != null) {

                // getInt throws when either key is missing, and in that case the listener is not
                // called at all.
                int ple = payload.getInt("Ple");
                int intercept = payload.getInt("Intercept");
                mstCentralManagerDebugListener.onPleAndInterceptUpdate(ple, intercept);

                if (DEBUG) {
                    MistLog.d(tag, "Ple and Intercept Info for host application ple: " + ple + " intercept: " + intercept);
                }
            }
        } catch (JSONException e) {
            if (ERROR) {
                MistLog.e(tag, "JSON error while extracting Ple and Intercept for debug. " + e.getMessage());
            }
        }
    }

    private void provideSendRateForDebug(long sendRate) {
        if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onSendRateUpdate(sendRate);

            if (DEBUG) {
                MistLog.d(tag, "Send rate Info for host application, send rate in milliseconds :" + sendRate);
            }
        }
    }

    @Override
    public void onRestartScan(long restartRate) {
        if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onRestartScanRateUpdate(restartRate);
            if (DEBUG) {
                MistLog.d(tag, "Restart scan rate Info for host application, restart scan rate in milliseconds :" + restartRate);
            }

        }

    }

    private void provideRequestInTimeInt(long diff) {
        try {
            if (mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onRequestInTimeInt(diff);

                if (DEBUG) {
                    MistLog.d(tag, "Latency of current packet for host application, in milliseconds :" + diff);
                }
            }

            // Buckets the latency into tenths of a second as a string key, capped at "2.0". For
            // example, 1260 ms becomes "1.3", and 3500 ms is counted under "2.0".
            String diffStr = String.format("%.1f", (float) diff / 1000); // Convert to seconds
            if(Float.parseFloat(diffStr)> 2.0){
               diffStr = Float.toString(2);
            }
            // A missing or zero count starts at 1, so every key in the map holds at least one
            // packet.
            Integer count = requestInTimeIntsHistoric.get(diffStr);
            if (count != null && count != 0) {
                count += 1;
            } else {
                count = 1;
            }
            requestInTimeIntsHistoric.put(diffStr, count);
            if (mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onRequestInTimeIntHistoric(requestInTimeIntsHistoric);
                if (DEBUG) {
                    MistLog.d(tag, "Historic Latency of packets grouped together for host application :" + requestInTimeIntsHistoric.toString());
                }
            }


        } catch (Exception e) {
            if (ERROR) {
                MistLog.e(tag, "Exception while preparing latency info for debug. " + e.getMessage());
            }
        }
    }


    public void isWriteDRResult(boolean isWriteDRResultEnabled) {
        this.isWriteDRResultEnabled = isWriteDRResultEnabled;
    }

    @Override
    public void didBluetoothStateChange(boolean isBluetoothPoweredOn) {
    }


    /**
     * The task is posted only when the handler is first created, so repeated calls neither post it
     * twice nor start a second thread.
     */
    private void startPrepareLocationDataTask() {
        if (prepareDataHandlerThread == null) {
            prepareDataHandlerThread = new HandlerThread("prepareDataHandlerThread");
            prepareDataHandlerThread.start();
        }
        if (prepareDataHandler == null) {
            prepareDataHandler = new Handler(prepareDataHandlerThread.getLooper());
            prepareDataHandler.post(prepareDataTask);
        }

    }

    void stopPrepareLocationDataTask() {
        // Pending runs are removed before the looper quits. Nulling both fields lets a later start
        // create a fresh thread and handler.
        if (prepareDataHandler != null) {
            prepareDataHandler.removeCallbacks(prepareDataTask);
            prepareDataHandler = null;
        }
        if (prepareDataHandlerThread != null) {
            // quitSafely still delivers messages that are already due, and discards only those
            // scheduled for later.
            prepareDataHandlerThread.quitSafely();
            prepareDataHandlerThread = null;
        }
    }

    public void startRangingBeaconsInRegion(MSTBeaconRegion region, MistRangeNotifier rangeNotifier) {
        if (mistVirtualBeaconManager != null) {
            mistVirtualBeaconManager.startRangingBeaconsInRegion(region, rangeNotifier);
        }
    }

    public void stopRangingBeaconsInRegion(MSTBeaconRegion region, MistRangeNotifier rangeNotifier) {
        if (mistVirtualBeaconManager != null) {
            mistVirtualBeaconManager.stopRangingBeaconsInRegion(region, rangeNotifier);
        }
    }

    @Override
    public void setRangeBeacons(List<MSTBeacon> beacons, MSTBeaconRegion MSTBeaconRegion) {
        Set<MistRangeNotifier> rangeNotifierList = mistVirtualBeaconManager.getRangingNotifiers();
        if (mistVirtualBeaconManager != null && rangeNotifierList != null) {
            for (MistRangeNotifier mistVirtualBeaconListener : rangeNotifierList) {
                mistVirtualBeaconListener.didRangeBeaconsInRegion(beacons, MSTBeaconRegion);
            }
        }
    }

    public void setCompassOffset(int compassOffset) {
        this.compassOffset = compassOffset;
    }

    public void setUseOffset(boolean useOffset) {
        this.useOffset = useOffset;
    }

    public void setdDead(boolean dDead) {
        this.dDead = dDead;
    }

    public void setSendPressure(boolean shouldSendPressure){
        this.shouldSendPressure = shouldSendPressure;
    }

    /**
     * The flag is copied to the beacon manager when one exists, so both stay in step.
     */
    public void enableSendingAllBeaconsData(boolean isEnable){
        this.isDataCollectionOn = isEnable;
        if(mistBeaconManager != null){
            mistBeaconManager.isDataCollectionOn = isEnable;
        }
    }
    public void sendDRInternalsAlways(boolean shouldSend){
        this.shouldSendDRInternalsAlways = shouldSend;
    }


    public void enableWifiSurvey(boolean shouldSurvey){
        currentSurveyType = SurveyType.NONE;
    }
    public void useLE(boolean islowEnergy){
        LocalCloud.getInstance().setUseLE(islowEnergy);
    }
    public void initializeDR(){
        LocalCloud.getInstance().initializeDR();
    }

    /**
     * The old timestamp file is deleted first so each logging session starts empty.
     */
    public void startPacketLogging(){
        Utils.deleteFile("packet_timestamp.txt");
        setEnabledPacketLogging(true);
    }
    public void stopPacketLogging(){
        setEnabledPacketLogging(false);
    }

    /**
     * The static flag is kept even when there is no web socket manager to pass it to.
     */
    private void setEnabledPacketLogging(boolean enable){
        enabledPacketLogging = enable;

        if (webSocketManagerProducer != null) {
            webSocketManagerProducer.setEnabledPacketLogging(enable);
        }
    }

    private boolean getEnabledPacketLogging(){
        return enabledPacketLogging;
    }

    public double getDrOffsetHeading() {
        return drOffsetHeading;
    }

    public double getDrClientHeading() {
        return drClientHeading;
    }

    public void setMistLocationAdvanceListener(MistLocationAdvanceListener mistLocationAdvanceListener) {
        this.mistLocationAdvanceListener = mistLocationAdvanceListener;
    }

    public void enableRSSITimestamp(boolean isRSSITimestampEnabled){
        if(mistBeaconManager != null){
        mistBeaconManager.enableRSSITimestamp(isRSSITimestampEnabled);
        }
    }

    @Override
    public void onReceivedTime(MistNVWebSocketClient socket, String message) {
    }

    public enum SurveyType {
      NONE, BLE, WIFI, ASSETS
    }
}
