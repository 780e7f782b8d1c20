package com.dranotia.android;

import android.content.Context;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.AppModeParams;
import com.dranotia.android.model.MessageObject;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from the web socket, REST, beacon, common, sensor and virtual beacon managers
 * and forwards results to up to three app listeners, any of which may be null and is checked
 * before each call.
 */
public class MSTCentralManager implements MistNVWebSocketListener, MistRestApiQueryResponseListener,
        MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistVirtualBeaconListener {

    public enum SurveyType {NONE, BLE, WIFI, ASSETS}

    @Override
    public void onRFDiagStopResponse(JSONObject response, Enum surveyType) {
        try {
        	if ((response != null && response.has("map_id") && response.getString("map_id").equalsIgnoreCase(mstMap.mapId))
	                    && (RESTCommon.isRFWifiDiagResponse(response) && surveyType.equals(SurveyType.WIFI))
	                    || RESTCommon.isRFDiagResponse(response) && surveyType.equals(SurveyType.BLE)) {
                String log = "Received RFDiag Stop response:" + response.toString();
                if (VERBOSE)
                    MistLog.v(tag, log);
                // optString gives an empty string for a missing id, which is reported as a failed
                // recording with duration 0.
                String emptyRecordingMessage = response.optString("id");
                if (emptyRecordingMessage == null || emptyRecordingMessage.length() <= 0) {
                    if (mstCentralManagerDebugListener != null)
                        mstCentralManagerDebugListener.onStopRFRecordingResponse(false, "Empty Recording ID", 0);
                } else {
                    // A missing duration throws JSONException, reported below as an unexpected
                    // response.
                    int duration = response.getInt("duration");
                    if (mstCentralManagerDebugListener != null)
                        mstCentralManagerDebugListener.onStopRFRecordingResponse(true, "", duration);
                }
            } else {
                if (mstCentralManagerDebugListener != null)
                    mstCentralManagerDebugListener.onStopRFRecordingResponse(false, "Unexpected JSON Response", 0);
            }
        } catch (JSONException e) {
            if (ERROR)
                MistLog.e(tag, "JSON Extraction error in RFDiag Stop REST Query. " + e.getMessage());
            if (mstCentralManagerDebugListener != null)
                mstCentralManagerDebugListener.onStopRFRecordingResponse(false, "Unexpected JSON Response", 0);
        }
    }

    @Override
    public void onClientInformation(JSONObject clientInformationData) {
        try {
            // A null or nameless payload is ignored, and the earlier client information and name
            // stay.
            if (clientInformationData == null) {
            } else if (!clientInformationData.has("name")) {
            } else {
                clientInformation = clientInformationData;
                clientName = clientInformation.getString("name");
                if (VERBOSE)
                    MistLog.v(tag, "onClientInformationUpdated: Client information was updated to be " + clientInformationData.getString("name"));
                if (mstCentralManagerListener != null)
                    mstCentralManagerListener.onClientInformationUpdated(clientName);
                if (mstCentralManagerIndoorOnlyListener != null)
                    mstCentralManagerIndoorOnlyListener.onClientInformationUpdated(clientName);
            }
        } catch (JSONException e) {
            if (ERROR)
                MistLog.e(tag, "JSONException in onClientInformation. " + e.getMessage());
        }
    }

    @Override
    public void onZoneStatsUpdated(JSONObject jsonObject) {
        String log = "onZoneStatsUpdated: Zone Stats Updated: " + jsonObject;
        if (VERBOSE)
            MistLog.v(tag, log);
    }

    private static int logLevel;
    private static final String TAG;
    protected static String tag;
    public static boolean ERROR, WARN, INFO, DEBUG, VERBOSE;

    /**
     * Each level turns on its own flag and all lower ones. Example: logLevel 3 sets ERROR, WARN
     * and INFO, and leaves DEBUG and VERBOSE false; 0 or less silences everything.
     */
    private void updateDebug() {
        ERROR = logLevel > 0;
        WARN = logLevel > 1;
        INFO = logLevel > 2;
        DEBUG = logLevel > 3;
        VERBOSE = logLevel > 4;
    }

    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private MSTCentralManagerListener mstCentralManagerListener;
    private MistLocationManager mistLocationManager;
    private MSTMap mstMap;
    private JSONArray updatedHeading, updatedAltitude, updatedGyroscope, updatedRawAcceleration, updatedGravity, updatedMagneticField, updatedUncalibratedGyroscope, updatedGameRotationVector;
    private final Lock lock;
    private volatile ArrayBlockingQueue<MessageObject> messageObjectBlockingQueue;

    private JSONObject clientInformation;
    private String clientName;

    /**
     * Returns null when the location manager has no current fix.
     */
    public LatLng getCurrentOSLocation() {
        Location location = mistLocationManager.getCurrentLocation();
        if (location != null) {
            return new LatLng(location.getLatitude(), location.getLongitude());
        }
        return null;
    }

    @Deprecated
    public void setBackgroundParams(boolean shouldWorkInBackground, double sendDuration, double restDuration) {
        this.shouldWorkInBackground = shouldWorkInBackground;
        if (shouldWorkInBackground) {
            if (sendDuration > 0)
                sendDurationInBackgroundInMins = sendDuration;
            else
                sendDurationInBackgroundInMins = 1;

            if (restDuration > 0)
                restDurationInBackgroundInMins = restDuration;
            else
                restDurationInBackgroundInMins = 10;
        }
    }

    private int sensorScanningRate;
    private MistSensorManager mistSensorManager;

    /**
     * The rate is stored even when no sensor manager exists; an existing one is restarted so the
     * new duration takes effect.
     */
    public void setSensorScanningRate(int scanDuration) {
        sensorScanningRate = scanDuration;
        if (mistSensorManager != null) {
            mistSensorManager.setScanDuration(sensorScanningRate);
            mistSensorManager.restart();
        }
    }

    private AppModeParams appModeParams;

    public AppModeParams getAppModeParams() {
        return appModeParams;
    }
    private boolean shouldWorkInBackground;
    private AppMode appMode;
    private boolean didJustMoveBackToForeground;
    // API params
    private double sendDurationInBackgroundInMins, restDurationInBackgroundInMins;
    private volatile boolean isConnected;
    private boolean isAppStarted;

    /**
     * Non-positive send or rest durations become 0 here, unlike the 1 and 10 minute defaults of
     * setBackgroundParams. Battery usage is applied before the mode switch runs.
     */
    public void setAppMode(AppModeParams param) {
        appModeParams = param;
        setBatteryUsage(appModeParams.getBatteryUsage());
        this.shouldWorkInBackground = param.isShouldWorkInBackground();
        if (param.getSendDuration() > 0)
            sendDurationInBackgroundInMins = param.getSendDuration();
        else
            sendDurationInBackgroundInMins = 0;

        if (param.getRestDuration() > 0)
            restDurationInBackgroundInMins = param.getRestDuration();
        else
            restDurationInBackgroundInMins = 0;
        appMode = appModeParams.getAppMode();
        switch (appModeParams.getAppMode()) {
            case BACKGROUND:
                // Marks that background work may be running, so the next FOREGROUND call knows to
                // tear it down.
                didJustMoveBackToForeground = true;
                if (appModeParams.isShouldWorkInBackground()) {
                    startBackground();
                } else {
                    Log.d(TAG, "DebugLog: Terminate Location Updates -- Moving to background");
                    stopLocationForBackground();
                }
                break;
            case FOREGROUND:
                // Teardown runs only when the app is not started and a BACKGROUND call came first;
                // clearing the flag keeps repeated FOREGROUND calls from restarting updates again.
                if (!isAppStarted) {
                    if (didJustMoveBackToForeground) {
                        stopBackground();
                        Log.d(TAG, "DebugLog: Terminate Location Updates -- Moving to foreground");
                        stopLocationForBackground();
                        ressurectUpdates();
                        didJustMoveBackToForeground = false;
                    }
                }
                break;
            default:
                break;
        }
    }

    private long responseLatency, responseWebsocketCounter, responseSeqNum, unansweredRequests, timedOutRequests;

    @Override
    public void didUpdateLatency(long latency, long responseSeqNum, long responseWebsocketCounter, String locationResponse) {
        this.responseLatency = latency;
        this.responseWebsocketCounter = responseWebsocketCounter;
        this.responseSeqNum = responseSeqNum;
        receiveLocationData(locationResponse);
        provideRequestInTimeInt(latency);
    }

    private BackgroundState backgroundState;
    private int backgroundSendCounter;
    private long sendStart;
    private boolean shouldStopAndDisconnect;
    private ScheduledExecutorService backgroundScheduledExecutorService;
    private ScheduledFuture backgroundScheduledFuture;
    private final Runnable backgroundRunnableTask;

    /**
     * With a live connection and internet access, sending starts at once with its counters reset;
     * otherwise the state goes to Transition and updates are resumed first.
     */
    private void startBackground() {
        if (isConnected && checkInternetConnection()) {
            backgroundState = BackgroundState.Sending;
            backgroundSendCounter = 0;
            sendStart = 0;
        } else {
            backgroundState = BackgroundState.Transition;
            ressurectUpdates();
        }
        // The background task runs once a minute
        backgroundScheduledExecutorService = Executors.newScheduledThreadPool(4);
        // Initial delay 0, so the first run is immediate and later runs follow every minute.
        backgroundScheduledFuture = backgroundScheduledExecutorService.scheduleAtFixedRate(backgroundRunnableTask, 0, 1, TimeUnit.MINUTES);
    }

    /**
     * cancel(true) interrupts a run in progress, and shutdown accepts no new tasks. The fields are
     * nulled so a second call does nothing.
     */
    private void stopBackground() {
        shouldStopAndDisconnect = false;
        backgroundSendCounter = 0;
        sendStart = 0;
        backgroundState = BackgroundState.Unknown;
        if (backgroundScheduledFuture != null) {
            backgroundScheduledFuture.cancel(true);
        }
        backgroundScheduledFuture = null;
        if (backgroundScheduledExecutorService != null) {
            backgroundScheduledExecutorService.shutdown();
        }
        backgroundScheduledExecutorService = null;
    }

    @Override
    public void didUpdateOverallUnansweredRequestsCount(long unansweredRequests) {
        this.unansweredRequests = unansweredRequests;
        if (DEBUG) {
            String log = String.format(Locale.US, "%s Outstanding requests count: %d", new Date().toString(), unansweredRequests);
            MistLog.d(tag, log);
        }
        if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onUnansweredCountUpdated(unansweredRequests, new Date());
        }
    }

    @Override
    public void didUpdateTimedOutRequests(long timedOutRequests) {
        this.timedOutRequests = timedOutRequests;
        if (DEBUG) {
            String log = String.format(Locale.US, "%s Timed out requests count: %d", new Date().toString(), timedOutRequests);
            MistLog.d(tag, log);
        }
        if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onTimedOutRequestCountUpdated(timedOutRequests, new Date());
        }
    }

    @Override
    public synchronized void onHandleForRequest(int handle, String dateString) {
        for (MessageObject messageObject : messageObjectBlockingQueue) {
            if (dateString.equalsIgnoreCase(messageObject.getDateString())) {
                messageObject.setHandle(handle);
            }
        }
    }

    @Override
    public synchronized void onHandleForResponse(int handle) {
        for (MessageObject messageObject : messageObjectBlockingQueue) {
            if (handle == messageObject.getHandle()) {
                // Drop every queued message older than the answered one
                Iterator<MessageObject> iterator = messageObjectBlockingQueue.iterator();
                while (iterator.hasNext()) {
                    try {
                        MessageObject groupMsg = iterator.next();
                        // A message without a TimeMs key throws here; it is logged and kept, and
                        // the loop goes on with the next one.
                        if (groupMsg.getJsonObject().getLong("TimeMs") < messageObject.getJsonObject().getLong("TimeMs")) {
                            iterator.remove();
                        }
                    } catch (Exception e) {
                        String log = "Error while removing packet from queue" + e.getMessage();
                        Log.e(TAG, log);
                    }
                }
            }
        }
    }

    @Override
    public void didUpdateHeading(double heading, int accuracy, float[] magneticField) {
        shouldIntimateAppAboutHeadingAccuracy(accuracy);
        updateHeadingArray(heading, accuracy, magneticField);
        if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.didUpdateHeading(heading, accuracy, magneticField);
        }
    }

    Context context;

    /**
     * Writes the display rotation under "Orientation". Without a WindowManager the rotation stays
     * 0 and reports "ROTATION_0"; any other value writes an empty string.
     */
    private void getDisplayOrientation(JSONObject reportStringObject) throws JSONException {
        int rotation = 0;
        final WindowManager windowManager;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            rotation = windowManager.getDefaultDisplay().getRotation();
        }
        String screenOrientation = "";
        switch (rotation) {
            case Surface.ROTATION_0:
                screenOrientation = "ROTATION_0";
                break;

            case Surface.ROTATION_90:
                screenOrientation = "ROTATION_90";
                break;

            case Surface.ROTATION_180:
                screenOrientation = "ROTATION_180";
                break;

            case Surface.ROTATION_270:
                screenOrientation = "ROTATION_270";
                break;
        }
        reportStringObject.put("Orientation", screenOrientation);
    }

    @Override
    public void didUpdateGyroscope(float[] gyro, double time) {
        if (updatedGyroscope == null) {
            updatedGyroscope = new JSONArray();
        }
        JSONObject messageJSONObject = new JSONObject();
        if (gyro != null) {
            if (gyro.length == 3) {
                try {
                    messageJSONObject.put("X", gyro[0]);
                    messageJSONObject.put("Y", gyro[1]);
                    messageJSONObject.put("Z", gyro[2]);
                    messageJSONObject.put("Time", time / 1000);
                } catch (JSONException e) {
                    if (ERROR)
                        MistLog.e(tag, "JSONException in didUpdateGyroscope");
                }
            }
        }
        try {
            // The shared sensor arrays are only appended to while holding this lock.
            lock.lock();
            updatedGyroscope.put(messageJSONObject);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void didUpdateRawAcceleration(float[] rawAcceleration, double time) {
        if (updatedRawAcceleration == null) {
            updatedRawAcceleration = new JSONArray();
        }
        JSONObject messageJSONObject = new JSONObject();
        if (rawAcceleration != null) {
            if (rawAcceleration.length == 3) {
                try {
                    messageJSONObject.put("X", rawAcceleration[0]);
                    messageJSONObject.put("Y", rawAcceleration[1]);
                    messageJSONObject.put("Z", rawAcceleration[2]);
                    messageJSONObject.put("Time", time / 1000);
                } catch (JSONException e) {
                    if (ERROR)
                        MistLog.e(tag, "JSONException in didUpdateRawAcceleration");
                }
            }
        }
        try {
            lock.lock();
            updatedRawAcceleration.put(messageJSONObject);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void didUpdateMagneticField(float[] magneticField, double time) {
        if (updatedMagneticField == null) {
            updatedMagneticField = new JSONArray();
        }
        JSONObject messageJSONObject = new JSONObject();
        if (magneticField != null) {
            if (magneticField.length == 3) {
                try {
                    messageJSONObject.put("X", magneticField[0]);
                    messageJSONObject.put("Y", magneticField[1]);
                    messageJSONObject.put("Z", magneticField[2]);
                    messageJSONObject.put("Time", time / 1000);
                } catch (JSONException e) {
                    if (ERROR)
                        MistLog.e(tag, "JSONException in didUpdateMagneticField");
                }
            }
        }
        try {
            lock.lock();
            updatedMagneticField.put(messageJSONObject);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void didUpdateGravity(float[] gravity, double time) {
        if (updatedGravity == null) {
            updatedGravity = new JSONArray();
        }
        JSONObject messageJSONObject = new JSONObject();
        if (gravity != null) {
            if (gravity.length == 3) {
                try {
                    messageJSONObject.put("X", gravity[0]);
                    messageJSONObject.put("Y", gravity[1]);
                    messageJSONObject.put("Z", gravity[2]);
                    messageJSONObject.put("Time", time / 1000);
                } catch (JSONException e) {
                    if (ERROR)
                        MistLog.e(tag, "JSONException in didUpdateGravity");
                }
            }
        }
        try {
            lock.lock();
            updatedGravity.put(messageJSONObject);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void didUpdateGameRotationVector(float[] uncalibratedGyroscope, double time) {
        if (updatedGameRotationVector == null) {
            updatedGameRotationVector = new JSONArray();
        }
        JSONObject messageJSONObject = new JSONObject();
        if (uncalibratedGyroscope != null) {
            // Needs exactly four values, stored as X, Y, Z and W.
            if (uncalibratedGyroscope.length == 4) {
                double timeInSecond = time / 1000;
                try {
                    messageJSONObject.put("Time", timeInSecond);
                    messageJSONObject.put("X", uncalibratedGyroscope[0]);
                    messageJSONObject.put("Y", uncalibratedGyroscope[1]);
                    messageJSONObject.put("Z", uncalibratedGyroscope[2]);
                    messageJSONObject.put("W", uncalibratedGyroscope[3]);
                } catch (JSONException e) {
                    if (ERROR)
                        MistLog.e(tag, "JSONException in didUpdateGameRotationVector");
                }
            }
        }
        try {
            lock.lock();
            updatedGameRotationVector.put(messageJSONObject);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void didUpdateUncalibratedGyroscope(float[] uncalibratedGyroscope, double time) {
        if (updatedUncalibratedGyroscope == null) {
            updatedUncalibratedGyroscope = new JSONArray();
        }
        JSONObject messageJSONObject = new JSONObject();
        if (uncalibratedGyroscope != null) {
            // Accepts three or more values and stores only the first three.
            if (uncalibratedGyroscope.length >= 3) {
                try {
                    messageJSONObject.put("X", uncalibratedGyroscope[0]);
                    messageJSONObject.put("Y", uncalibratedGyroscope[1]);
                    messageJSONObject.put("Z", uncalibratedGyroscope[2]);
                    messageJSONObject.put("Time", time / 1000);
                } catch (JSONException e) {
                    if (ERROR)
                        MistLog.e(tag, "JSONException in didUpdateGyroscope");
                }
            }
        }
        try {
            lock.lock();
            updatedUncalibratedGyroscope.put(messageJSONObject);
        } finally {
            lock.unlock();
        }
    }

    private boolean shouldUpdateAppAboutHeadingAccuracy;

    private void updateHeadingArray(double heading, int accuracy, float[] magneticField) {
        if (updatedHeading == null) {
            updatedHeading = new JSONArray();
        }

        JSONObject messageJSONObject = new JSONObject();
        try {
            messageJSONObject.put("magnetic", heading);
            messageJSONObject.put("accuracy", accuracy);
            // Missing magnetic components are written as 0.
            messageJSONObject.put("GeoX", magneticField != null && magneticField.length >= 1 ? magneticField[0] : 0);
            messageJSONObject.put("GeoY", magneticField != null && magneticField.length >= 2 ? magneticField[1] : 0);
            messageJSONObject.put("GeoZ", magneticField != null && magneticField.length >= 3 ? magneticField[2] : 0);
            // Uses wall-clock seconds with a fractional part, not the time of the sensor event.
            messageJSONObject.put("Time", System.currentTimeMillis() / 1000d);
            try {
                lock.lock();
                updatedHeading.put(messageJSONObject);
            } finally {
                lock.unlock();
            }
        } catch (Exception e) {
            if (ERROR)
                MistLog.e(tag, "Exception in adding heading information");
        }
    }

    @Override
    public void didUpdateAltitude(float pressure, float altitude) {
        updateAltitude(pressure, altitude);
    }


    /**
     * Each reading appends the bare pressure number rather than an object. JSONArray.put throws
     * for NaN or infinite values, and that is logged.
     */
    private void updateAltitude(double pressure, double altitude) {
        try {
            lock.lock();
            if (updatedAltitude == null) {
                updatedAltitude = new JSONArray();
            }
            JSONObject messageJSONObject = new JSONObject();
            try {
                updatedAltitude.put(pressure);
            } catch (JSONException e) {
                if (ERROR)
                    MistLog.e(tag, "JSONException in adding altitude information");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Works as a latch: set when accuracy falls below MEDIUM (UNRELIABLE or LOW), cleared only
     * once it is back at MEDIUM or HIGH.
     */
    private void shouldIntimateAppAboutHeadingAccuracy(int accuracy) {
        if (!shouldUpdateAppAboutHeadingAccuracy) {
            if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
                shouldUpdateAppAboutHeadingAccuracy = true;
        } else {
            if (accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
                shouldUpdateAppAboutHeadingAccuracy = false;
        }
    }

    private String getDateString() {
        Date now = new Date();
        // Four S digits pad milliseconds to four places, so 123 ms prints as ".0123". The trailing
        // Z is a literal, which holds only because the formatter is set to UTC below.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
        TimeZone fromTimeZone = TimeZone.getTimeZone("UTC");
        formatter.setTimeZone(fromTimeZone);
        return formatter.format(now);
    }

    private String getDateStringForRFRecording() {
        Date now = new Date();
        // Uses underscores and hyphens, with no colons or spaces.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        TimeZone fromTimeZone = TimeZone.getTimeZone("UTC");
        formatter.setTimeZone(fromTimeZone);
        return formatter.format(now);
    }

    private String timeStamp;
    private boolean SDP, dwellingState, EDP;
    private String StartDwell, EndDwell;

    /**
     * After every call exactly one of SDP and EDP is true; the other side's timestamp is cleared
     * to an empty string.
     */
    public void setDwell(boolean _SDP, String date) {
        dwellingState = _SDP;
        timeStamp = date;
        if (_SDP) {
            SDP = true;
            StartDwell = date;
            EDP = false;
            EndDwell = "";
        } else {
            EDP = true;
            EndDwell = date;
            SDP = false;
            StartDwell = "";
        }
    }

}
