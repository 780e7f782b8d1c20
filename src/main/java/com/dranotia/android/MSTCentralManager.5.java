package com.dranotia.android;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.MessageObject;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hub that turns location responses into callbacks on two optional listeners, falls back to the OS
 * location when no response arrives, and buffers sensor samples for the outgoing message.
 */
public class MSTCentralManager implements MistNVWebSocketListener, MistRestApiQueryResponseListener,
        MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistVirtualBeaconListener {

    /**
     * Primary state variables
     */
    private final String sdkName;
    private final static String TAG;
    private final Lock lock;
    private long totalResponses;
    private double backendLatency;
    private volatile HandlerThread sendMarvisMethodHandlerThread;
    private volatile Handler sendMarvisMethodHandler;
    protected static String tag;
    private String hostUri;
    private String topic;
    private MSTMap mstMap;
    private boolean isAppStarted;
    private boolean isSmoothingOn;
    private boolean isLocationCollectionOn;
    private boolean shouldSendPressure;
    private boolean shouldSendLocationResponseAlways;
    private boolean shouldSendMetricsNow;
    public boolean locationEnabled;
    public boolean marvisEnabled;
    private boolean enableDebugLogging;
    /**
     * Sliding windows of at most 5 values used by averageX/averageY; null while smoothing is off.
     */
    private ArrayList<Double> xPrevious;
    private ArrayList<Double> yPrevious;
    private long responseLatency;
    private volatile ArrayBlockingQueue<MessageObject> messageObjectBlockingQueue;
    private double lastX;
    private double lastY;
    protected String responseString;
    /**
     * Counts consecutive empty responses and cycles 0 to 7: it is cleared on any response and when
     * it reaches 8.
     */
    private int noResponseIdleTimeCounter;
    private boolean isLastKnownLocationResponsePossible;
    private int numMessageSentWithNoResponseCounter;

    private MSTPoint relativeLocation;

    Context context;

    /**
     *
     * Managers and Listeners
     */
    private MistLocationManager mistLocationManager;
    private MistRestApiManager mistRestApiManager;
    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    MistLoggingMetricsHub mistLoggingMetricsHub;

    /**
     * primary sensor data variables
     */
    private JSONArray updatedAltitude;
    private JSONArray updatedGravity;
    private JSONArray updatedGyroscope;
    private JSONArray updatedUncalibratedGyroscope;
    private JSONArray updatedGameRotationVector;

    /**
     * debug info:These variables are meant for debugging only.
     */
    public static boolean ERROR;
    public static boolean WARN;
    public static boolean INFO;
    public static boolean DEBUG;
    public static boolean VERBOSE;

    // The sensor getters move the buffered samples into the outgoing message and reset the buffer.

    private void getGravity(JSONObject object) throws JSONException {
        try {
            this.lock.lock();
            // Swap under the lock so samples added while the message is built go into the fresh
            // buffer. A null buffer still writes an empty array, so the key is always present.
            JSONArray arrGravity = updatedGravity;
            updatedGravity = new JSONArray();

            if (arrGravity == null)
                arrGravity = new JSONArray();

            object.put("Gravity", arrGravity);
        } finally {
            this.lock.unlock();
        }
    }

    private void getGameRotationVector(JSONObject object) throws JSONException {
        try {
            this.lock.lock();
            JSONArray quaternion = updatedGameRotationVector;
            updatedGameRotationVector = new JSONArray();
            if (quaternion == null)
                quaternion = new JSONArray();

            object.put("Quaternion", quaternion);
        } finally {
            this.lock.unlock();
        }
    }

    private void getGyroscope(JSONObject object) throws JSONException {
        try {
            this.lock.lock();
            JSONArray gyroscope = updatedGyroscope;
            updatedGyroscope = new JSONArray();
            if (gyroscope == null)
                gyroscope = new JSONArray();

            object.put("Gyroscope", gyroscope);
            // The uncalibrated buffer is reset but never added to the message, so its samples are
            // dropped on every call.
            JSONArray uncalibratedGyroscope = new JSONArray();
            updatedUncalibratedGyroscope = uncalibratedGyroscope;

        } finally {
            this.lock.unlock();
        }
    }

    /**
     * The lock covers only the buffer swap; averaging runs outside it. An empty or null buffer
     * gives 0.0, e.g. [1013.0, 1015.0] gives 1014.0.
     */
    private void getAltitudeInformation(JSONObject object) throws JSONException {
        JSONArray arrAltitude = null;
        try {
            this.lock.lock();
            arrAltitude = updatedAltitude;
            updatedAltitude = new JSONArray();
        } finally {
            this.lock.unlock();
        }
        double avgMBaR = 0.0;

        if (arrAltitude != null) {
            double altSum = 0;
            double meanMBaR;

            for (int j = 0; j < arrAltitude.length(); j++)
                altSum += arrAltitude.getDouble(j);

            if (arrAltitude.length() > 0)
                meanMBaR = altSum / arrAltitude.length();
            else
                meanMBaR = 0.0;

            avgMBaR = meanMBaR;

            // Listeners get the mean even when shouldSendPressure is false; only the message value
            // is zeroed.
            if (mstCentralManagerListener != null)
                mstCentralManagerListener.onPressureUpdated(meanMBaR, new Date());

            if (mstCentralManagerIndoorOnlyListener != null)
                mstCentralManagerIndoorOnlyListener.onPressureUpdated(meanMBaR, new Date());
        }
        object.put("MilliBars", shouldSendPressure ? avgMBaR : 0.0);//if shouldSendPressure = True then it will send avgMBaR else it will send 0.0

    }

    /**
     * Metres south of the map origin become degrees of latitude, rounded to 5 decimals. E.g. y =
     * 111.32 m gives 111.32 / 6378137 * 57.2958 ≈ 0.001°, so an origin at 37.0 yields 36.999.
     * Without an origin this returns 0.0.
     */
    private double convertedLatitude(double y) {
        if (this.getMapOrigin() != null) {
            return Math.round(1e5 * (this.getMapOrigin().latitude - (y / 6378137) * (180 / Math.PI))) / 1e5;
        } else {
            return 0.0;
        }
    }

    private double convertedLongitude(double x) {
        if (this.getMapOrigin() != null) {
            return Math.round(1e5 * (this.getMapOrigin().longitude + (x / 6378137) * (180 / Math.PI) / Math.cos(this.getMapOrigin().latitude))) / 1e5;
        } else {
            return 0.0;
        }
    }


    /**
     * A null response means no location arrived, and the OS location is reported instead. Any
     * non-null response, even unparsable, counts as a response and yields a location callback.
     */
    private void receiveLocationData(String response) {
        boolean motion = false;
        String map_name = null;
        double x_coord = 0.0;
        double y_coord = 0.0;
        String timestampString = null;

        String locationType = "0";
        if (response != null) {

            /** A response arrived: mark a last known location as possible and reset the no-response counters.
             */
            if (VERBOSE)
                MistLog.v(tag, String.format(Locale.US, "Received location response: %s", response));
            numMessageSentWithNoResponseCounter = 0;
            isLastKnownLocationResponsePossible = true;

            if (VERBOSE)
                MistLog.v(tag, String.format(Locale.US, "Received %s as location response", response));
            noResponseIdleTimeCounter = 0;

            JSONObject obj;

            try {
                obj = new JSONObject(response);
                // Every parsed response is stored, including those that lack the location keys
                // below.
                LocalCloud.getInstance().storeEpResponse(obj, responseLatency);

                // Without all four keys, x and y stay 0.0, so the reported position is the map
                // origin itself.
                if (obj.has("ReplyPath") && obj.has("XFloat") && obj.has("YFloat") && obj.has("MapName")) {

                    providePleAndInterceptForDebug(obj);
                    if (DEBUG)
                        MistLog.d(tag, String.format(Locale.US, "Converted location response to JSON as %s", obj.toString()));

                    obj.getString("ReplyPath");
                    String id = null;
                    if (obj.has("UniqueID"))
                        id = obj.getString("UniqueID");

                    if (obj.has("Timestamp"))
                        timestampString = obj.getString("Timestamp");

                    x_coord = obj.getDouble("XFloat");
                    y_coord = obj.getDouble("YFloat");

                    Log.d(TAG, "DebugLog: Update X: " + x_coord + "  Y: " + y_coord + " receiveLocationData()");
                    map_name = obj.getString("MapName");

                    if (VERBOSE)
                        MistLog.v(tag, String.format(Locale.US, "Location response: id %s, timestamp %s, x %f, y %f map %s",
                                id, timestampString, x_coord, y_coord, map_name));
                    lastX = x_coord;
                    lastY = y_coord;
                    // getBoolean throws when Motion is missing. By then x, y, lastX and lastY are
                    // already set, and the catch lets the code below use them.
                    motion = obj.getBoolean("Motion");
                    if (obj.has("InfoFromTerminator")) {
                        JSONObject infoFromTerminator = obj.getJSONObject("InfoFromTerminator");
                        if (infoFromTerminator.has("Latency_ms")) {
                            backendLatency = infoFromTerminator.getDouble("Latency_ms");
                        }
                    }
                    if (DEBUG)
                        MistLog.d(tag, "receiveLocationData: " + obj);

                }
            } catch (JSONException e) {
                if (ERROR)
                    MistLog.e(tag, "JSON Extraction error while parsing location response. " + e.getMessage());
                mistLoggingMetricsHub.reportLogMessage("Issue parsing the location response: " + response, MistOriginator.CENTRAL_MANAGER, MistLogType.ISSUE_PARSING_JSON);
                mistLoggingMetricsHub.increaseMetrics(MistOriginator.CENTRAL_MANAGER, MistLogType.ISSUE_PARSING_JSON);
            }

            //make sure xPrevious and Yprevious are null if the smooth is turned off
            if (!isSmoothingOn) {
                // Dropping the windows means turning smoothing back on starts a fresh average
                // rather than blending in stale points.
                if (xPrevious != null)
                    xPrevious = null;
                if (yPrevious != null)
                    yPrevious = null;

                if (DEBUG)
                    MistLog.d(tag, "Smoothing Off");
                responseString = "X "+ x_coord + " Y " + y_coord;
            } else {
                //smoothing is on. Let's do the math here.
                if (DEBUG)
                    MistLog.d(tag, "Smoothing On");
                x_coord = averageX(x_coord);
                y_coord = averageY(y_coord);
                // Only the smoothed string is rounded to 2 decimals, e.g. 3.14159 becomes 3.14.
                responseString = "X " + (Math.round(x_coord * 1e2) / 1e2) + " Y " + (Math.round(y_coord * 1e2) / 1e2);
                if (DEBUG)
                    MistLog.d(tag, "Response "+responseString);

            }

            MSTMap[] maps = null;
            if (mstMap != null) {
                maps = new MSTMap[1];
                maps[0] = mstMap;
            }
            Date date = new Date();

            totalResponses = totalResponses + 1;

            SourceType sourceType = SourceType.MIST;
            LatLng latLongLocation = null;


            double locationLatitude = 0.0;
            double locationLongitude = 0.0;


            locationLatitude = convertedLatitude(y_coord);
            locationLongitude = convertedLongitude(x_coord);

            if (VERBOSE)
                MistLog.d(tag, String.format(Locale.US, "Converted latitude=%f, longitude=%f",
                        locationLatitude, locationLongitude));

            // A coordinate of exactly 0.0, which is what a missing origin gives, makes the
            // location null rather than a point at 0,0.
            if (locationLatitude != 0.0 && locationLongitude != 0.0) {
                MistLog.i(tag, "MSTCentralManager: setting the lat long");
                latLongLocation = new LatLng(locationLatitude, locationLongitude);
            }else {
                if (WARN)
                    MistLog.w(tag, "MSTCentralManager: setting the lat long to null");
            }

            String logString_location = "Receiving location with map";

            if (INFO)
                MistLog.i(tag, logString_location);


            String logString;
            if (latLongLocation == null) {
                logString = "onLocationUpdated: location = NULL";
            } else {
                logString = "onLocationUpdated: lat = " + latLongLocation.latitude + ", lng = " + latLongLocation.longitude;
            }
            if (INFO)
                MistLog.i(tag, logString);


            // Over 1000 marks the fix as laggy and exactly 0 as unknown lag; anything else stays
            // MIST.
            if (responseLatency > 1000) {
                sourceType = SourceType.MISTLAGGY;
            } else if (responseLatency == 0) {
                sourceType = SourceType.MISTUNKNOWNLAG;
            }

            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.receivedLogMessageForCode(logString_location, MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeReceivedLE);
                mstCentralManagerListener.receivedVerboseLogMessage(logString_location);
                mstCentralManagerListener.onLocationUpdated(latLongLocation, maps, sourceType, date);
            }

            // The indoor-only listener gets the log messages but never onLocationUpdated.
            if (mstCentralManagerIndoorOnlyListener != null) {
                mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode(logString_location, MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeReceivedLE);
                mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage(logString_location);
            }

            String logBLuedotUsingLEMessage = "BLUEDOT: Using LE (x=" + x_coord + ", y=" + y_coord + ", hasMotion=" + (motion ? "1" : "0") + ", latency=" + responseLatency + ", Type=" + locationType + ")";
            System.out.println(logBLuedotUsingLEMessage);
            if (VERBOSE)
                MistLog.v(tag, logBLuedotUsingLEMessage);
            if (latLongLocation != null) {
                if (VERBOSE)
                    MistLog.v(tag,"Location: " + timestampString + " Lat = " +
                            latLongLocation.latitude + "; Long = " + latLongLocation.longitude);
                else if (VERBOSE)
                    MistLog.v(tag,"Relative Location:" + timestampString + " " + "X = " + relativeLocation.x + " Y = " + relativeLocation.y);
            }


        } else {

            /** No response received. Let us pick a location from OS**/
            noResponseIdleTimeCounter++;
            mistLoggingMetricsHub.reportLogMessage("No location response received from cloud. Switching to OS location", MistOriginator.CENTRAL_MANAGER, MistLogType.NO_MIST_LOCATION);


            // May be null; the listener is then called with a null location and SourceType.OS.
            Location location = mistLocationManager.getCurrentLocation();
            LatLng latLongLocation = null;
            if (location != null) {
                latLongLocation = new LatLng(location.getLatitude(), location.getLongitude());
            }

            Date date = new Date();

            if (location != null && INFO)
                MistLog.i(tag, "onLocationUpdated: lat = " + location.getLatitude() + ", lng = " + location.getLongitude());


            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.onLocationUpdated(latLongLocation, null, SourceType.OS, date);
            }

            // Wraps the counter so it never passes 8.
            if (noResponseIdleTimeCounter == 8) {
                noResponseIdleTimeCounter = 0;
            }
        }
    }


    /**
     * Inverse of convertedLongitude, rounded to whole metres; 0.0 without an origin.
     */
    private double getXWithMapOrigin(LatLng mapOrigin, LatLng lngLng) {
        if (mapOrigin != null) {
            double x = (lngLng.longitude - mapOrigin.longitude) * Math.cos(mapOrigin.latitude);

            return Math.round((x) * 6378137 / (180 / Math.PI));
        } else {
            return 0.0;
        }
    }

    /**
     * Positive when the point lies south of the origin, matching convertedLatitude; rounded to
     * whole metres.
     */
    private double getYWithMapOrigin(LatLng mapOrigin, LatLng lngLng) {
        if (mapOrigin != null) {
            double y = (mapOrigin.latitude - lngLng.latitude);
            return Math.round((y) * 6378137 / (180 / Math.PI));
        } else {
            return 0.0;
        }
    }

    /**
     * Mean of the last 5 values including x. E.g. after 1, 2, 3, 4, 5 the mean is 3; adding 6
     * drops the 1, giving 4. The size never exceeds 5 because every add past 4 removes the oldest
     * first.
     */
    private double averageX(double x) {
        double total = 0;
        if (xPrevious == null) {
            xPrevious = new ArrayList<>();
        }
        if (xPrevious.size() < 5) {
            xPrevious.add(x);
        } else if (xPrevious.size() == 5) {
            xPrevious.remove(0);
            xPrevious.add(x);
        }
        for (int i = 0; i < xPrevious.size(); i++) {
            total = total + xPrevious.get(i);
        }
        return total / xPrevious.size();
    }

    private double averageY(double y) {
        double total = 0;
        if (yPrevious == null) {
            yPrevious = new ArrayList<>();
        }
        if (yPrevious.size() < 5) {
            yPrevious.add(y);
        } else if (yPrevious.size() == 5) {
            yPrevious.remove(0);
            yPrevious.add(y);
        }
        for (int i = 0; i < yPrevious.size(); i++) {
            total = total + yPrevious.get(i);
        }
        return total / yPrevious.size();
    }


    private void enableRemoteLogging(String sessionName) {
        MistLog.enableRemoteLogging(context, sessionName);
    }

    private void disableRemoteLogging() {
        MistLog.disableRemoteLogging();
    }


    private void enableDebugLogging() {
        this.enableDebugLogging = true;
    }

    /**
     * Deletes the same file errorLogging writes to.
     */
    private void disableDebugLogging() {
        this.enableDebugLogging = false;

        final File logFile = new File(Environment.getExternalStorageDirectory() + "/logfile.log");
        if (logFile.exists())
            logFile.delete();

    }


    protected void errorLogging() {
        try {
            File logFile = new File(Environment.getExternalStorageDirectory() + "/logfile.log");
            if (logFile.exists())
                logFile.delete();
            logFile.createNewFile();

            // Starts a logcat process writing into the fresh file; the process is not kept, so
            // nothing here stops it.
            String cmd = "logcat -f " + logFile.getAbsolutePath();
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            if (ERROR)
                MistLog.e(tag, "IOException in error logging. " + e.getMessage());

        }
    }

    public void saveClientInformation(String clientName) {
        mistRestApiManager.saveClientInformation(clientName);
    }

    public void getClientInformation() {
        mistRestApiManager.sendClientInformationQuery();
    }

    /**
     * Synchronized so overlapping starts don't replace the queue or resurrect twice. The queue is
     * rebuilt with capacity 60 only when it holds messages; a null queue stays null.
     */
    public synchronized void start() {
        /* Reinitialize the queue if it still holds messages */
        if (messageObjectBlockingQueue != null && messageObjectBlockingQueue.size() > 0)
            messageObjectBlockingQueue = new ArrayBlockingQueue<>(60);

        // Below API 21 only errors are reported, but initializeDR and fetchMacAddress below still
        // run.
        if (Build.VERSION.SDK_INT >= 21) {
            if (INFO)
                MistLog.i(tag, "OS version is at or higher than level 21. Mist Location will function as expected");
            // No last known location may be reported until receiveLocationData gets a response and
            // sets this back.
            isLastKnownLocationResponsePossible = false;
            isAppStarted = true;
            ressurectUpdates();

            if (locationEnabled) {
                startPrepareLocationDataTask();
            }
        } else {
            MistLog.a(tag, "OS version is lower than Level 20. Mist location will not function as expected");
            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.onMistErrorReceived("OS version is lower than Level 21. Mist location will not function as expected", new Date());
            }

            if (mstCentralManagerIndoorOnlyListener != null) {
                mstCentralManagerIndoorOnlyListener.onMistErrorReceived("OS version is lower than Level 21. Mist location will not function as expected", new Date());
            }

        }

        // A failure here is logged and swallowed so start still fetches the MAC address.
        try {
            LocalCloud.getInstance().initializeDR();
        } catch (Exception e) {
            Log.e(TAG, "LocalCloud  initializeDR() method call " + e.getMessage());
        }

        //Gets the MAC Address of the Device.
        fetchMacAddress();

    }

    /**
     * Runs under the same lock as the sensor getters, so buffer swaps wait until setup finishes.
     * Any exception is logged and swallowed, and the lock is always released.
     */
    private void ressurectUpdates() {

        try {
            lock.lock();
            if (DEBUG)
                MistLog.d(tag, "ressurectUpdates()");

            // Checked before the flag is cleared below, so debug logging applies to one start
            // only.
            if (enableDebugLogging)
                errorLogging();
            initWebSocket();

            initiateManagers();


            enableDebugLogging = false;
            shouldSendLocationResponseAlways = true;

            if (VERBOSE)
                MistLog.v(sdkName, "Mist Manager Start");

            if (DEBUG)
                MistLog.d(tag, "Connecting to");
            if (DEBUG)
                MistLog.d(tag, hostUri);

            if (DEBUG)
                MistLog.d(tag, topic);

            if (locationEnabled) {
                // The hub is created once; shouldSendMetricsNow is copied only at creation and
                // later starts keep it.
                if (mistLoggingMetricsHub == null) {
                    mistLoggingMetricsHub = new MistLoggingMetricsHub();
                    shouldSendMetricsNow = mistLoggingMetricsHub.shouldSendMetricsNow;
                }
                isLocationCollectionOn = false;

                startServicesAndUpdate();
            }

            // Starts the send loop only when the thread or handler is missing, so repeated starts
            // don't run duplicate loops.
            if (marvisEnabled && (sendMarvisMethodHandlerThread == null || sendMarvisMethodHandler == null)) {
                startMarvisSendLoop();
            }


        } catch (Exception ex) {
            if (ERROR)
                MistLog.e(tag, "Exception in  ressurectUpdates" + ex.getMessage());

        } finally {
            lock.unlock();
        }
    }

}
