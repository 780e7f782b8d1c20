/*
 * Runs an indoor-location client. It creates beacon, sensor, location, virtual-beacon and REST
 * managers plus a websocket producer, and drives three self-reposting HandlerThread loops. Every
 * 950 ms prepareData folds beacons and buffered sensor samples into a JSON packet, merges
 * dead-reckoning results from LocalCloud, queues a copy for offline replay and leaves the packet
 * in messageObject. sendMethod throttles that packet, compresses it and sends it. Location replies
 * arrive through didUpdateLatency, onConnected replays the queue, and REST callbacks chain sites
 * to beacons and maps to mstMap. start() must come first and stop() tears everything down.
 */
package com.dranotia.android;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.AppModeParams;
import com.dranotia.android.model.MessageObject;
import com.dranotia.android.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;
import android.app.Application;
import java.util.TimeZone;
import org.json.JSONException;
import android.os.Environment;
import com.dranotia.android.adapter.go.LocalCloud;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import android.location.Location;
import java.util.ConcurrentModificationException;
import android.os.Build;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.dranotia.android.model.SiteSearchRequest;
import com.dranotia.android.util.MapImageDownloader;
import java.util.List;
import java.util.UUID;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.Set;

public class MSTCentralManager implements MistNVWebSocketListener, MistRestApiQueryResponseListener,
        MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistVirtualBeaconListener {

    private static final String MIST_CLIENT_MAC_STORAGE_KEY = "client_mac";
    private static final String APP_KEY_CUSTOM_MAC = "custom_mac";

    private static final String MAC_HOST_NAME = "http://apinfo.example";

    /**
     * Chooses how sendInformation addresses a packet. WIFI and ASSETS switch the topic to
     * wifiTopic or assetsTopic, use macAddr as UniqueID and HashKey, and remove the Beacon array.
     * NONE and BLE keep the default location packet. startRFDiagRecording sets the value, and
     * stopRFDiagRecording and enableWifiSurvey set it back to NONE.
     */
    public enum  SurveyType{
        NONE,
        BLE,
        WIFI,
        ASSETS
    };
    /**
     * Starts as true, so nothing reaches the socket until it is cleared.
     */
    // When true, messages are only queued instead of being sent
    private volatile boolean queueOnly = true;
    /**
     * The five public flags below are computed from this value once, when the class loads. With
     * the default of 1, only ERROR is true, so most diagnostic logging in this class is off.
     * Assigning logLevel later does not change the flags until updateDebug recomputes them.
     * Example: a level of 3 would make ERROR, WARN and INFO true and leave DEBUG and VERBOSE
     * false.
     */
    private static int logLevel = 1;
    /**
     * debug info:These variables are meant for debugging only.
     */
    public static boolean ERROR = logLevel > 0;
    public static boolean WARN = logLevel > 1;
    public static boolean INFO = logLevel > 2;
    public static boolean DEBUG = logLevel > 3;
    public static boolean VERBOSE = logLevel > 4;
    /**
     * Created in ressurectUpdates only when location is enabled. sendMetrics, sendLogs,
     * updateBatteryLevel and the parse-error and beacons-not-on-map reports all read it, so those
     * paths need start() to have run with location on.
     */
    MistLoggingMetricsHub mistLoggingMetricsHub;
    Context context;
    private AppModeParams appModeParams;
    private final String DATA_COLLECTION_START = "start";
    private final String DATA_COLLECTION_STOP = "stop";
    private final String DATA_COLLECTION_NONE = "none";
    private static final String DATA_COLLECTION_ACCURACY = "accuracy";
    private static final int CACHE_USAGE_COUNTER = 10;

    /**
     * Capacity of the offline message queue. start() and onConnected rebuild the queue with a
     * literal 60, and addToNoInternetCache compares the size against 60, so these numbers have to
     * stay equal if the capacity ever changes.
     */
    private static final int NO_INTERNET_CACHE_MAX_SIZE = 60;

    // List of VBLE minors keyed by UUID and major
    private HashMap<String, HashMap<Integer, Integer[]>> vBLEList = null;
    private static final String TAGFORGO = "GoLogApp";
    /**
     * Offset between wall-clock time and the boot-based elapsed clock, in nanoseconds, captured
     * once at class load. Adding it to an elapsed-realtime nanosecond timestamp gives epoch
     * nanoseconds. Example: a wall clock of 1,000,000 ms and an elapsed clock of 400,000 ms give
     * 600,000 ms, which is stored as 600,000,000,000 ns.
     */
    public static final long ToUtcNanos = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) * 1000000;
    /**
     * Passed to MistBeaconManager when initiateManagers creates it, and reapplied there before an
     * existing manager restarts. setAppMode overwrites it from AppModeParams through
     * setBatteryUsage, so a mode change reaches the beacon manager only on the next
     * initiateManagers.
     */
    private volatile BatteryUsage batteryUsage = BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY;
    /**
     * Wall-clock time of the last throttled send in sendMethod. The value -1 means nothing has
     * been sent yet, which lets the first cycle through the 850 ms check without comparing times.
     */
    private long timeSent = -1;
    //Flag used to stop and disconnect from the cloud
    
    //Beacon Information
    private int beaconSlidingWindow = 1;
    private boolean shouldSendRawRSSIs = true;
    /**
     * Static and volatile, so every instance shares it. preparePacketToSend sets it true only when
     * beacon collection is on, the beacon list is non-null and noBeaconsHeard is at most 20.
     * sendMethod passes it to send, and a false value makes sendInformation drop the packet and
     * reset sentCount.
     */
    private static volatile boolean shouldSend = false;
    private boolean shouldSwitchToOSLocation = false;

    protected static double NETWORK_LATENCY_THRESHOLD_MS = 1000.0;

    protected static int NULL_MAP_THRESHOLD = 8;
    protected static int TCP_SOCKET_RESTART_THRESHOLD = 5;
    /**
     * onBeaconsQuery turns it into an empty string and reports it to the metrics hub only when it
     * is non-empty. sendLogs sets it back to null after each logging round, whether or not a log
     * was sent.
     */
    private String beaconsNotOnMap = null;

    /**
     * Static flag raised by getMarkerJSONObject when a marker with a recording id arrives with
     * status stop. The next dead-reckoning pass attaches Hash and StateLite once and clears it.
     * startRFDiagRecording resets it at the start of each recording.
     */
    private static boolean isRecordingCompleted = false;

    /**
     * True until the first DRInternals block after startRFDiagRecording has been attached with the
     * full State. Later passes during the same recording attach StateLite instead.
     */
    private static volatile boolean isFirstDRInternalData = true;
    /**
     * Static, so turning packet logging on in one manager affects every instance. Changed only
     * through setEnabledPacketLogging, which also forwards the value to the websocket producer
     * when one exists.
     */
    private static volatile boolean enabledPacketLogging = false;

    /**
     * Holds the org id, and initiateManagers copies it onto every new MistBeaconManager.
     */
    private final String defaultAPHUUID;

    /**
     * Map id that LocalCloud last derived from the heard beacons. getMapDetailsFromCache builds
     * mstMap only from the cached map with exactly this id. onSitesQuery, terminateLocationUpdates
     * and stop set it to null, which makes the next changeMapIfRequired call treat any id as a
     * change.
     */
    private String mapIdFromLEResult = "";


    private final String client_mac = "";
    /**
     * Seconds the network was down, computed by sendMethod when it finds the socket connected
     * again and sent in the Debug block. sendInformation sets it back to 0 after each send attempt
     * that passes the foreground or background gate.
     */
    private long noInternet;
    //Beacon Filtering Logic
    private long noBeaconsHeard;
    /**
     * Null until the map list arrives. While null and site ids are known, a map change triggers a
     * maps query instead of a cache lookup.
     */
    // Map cache
    private JSONArray mapCache;
    /**
     * Latest packet built by prepareData. sendInformation takes it and swaps in an empty object,
     * so each prepared packet is handed to the socket at most once. If no new packet has been
     * prepared before the next send, that send takes the empty replacement.
     */
    private JSONObject messageObject = new JSONObject();
    /**
     * Primary state variables
     */
    private final String sdkName;
    /**
     * Its first letter selects the endpoint and topics in initWebSocket and the topic in
     * getMarvisTopic. initWebSocket reads it only while no websocket producer exists, so
     * setEnvironment has to be called before the first start().
     */
    private String environment = "P";
    private static final String kAppModifiedLocationTopic = "ondemand-location-zone";
    /**
     * Static, so every instance shares it. It is filled from the client_mac preference or from
     * MistDeviceInfoManager. startRFDiagRecording may replace it with a custom MAC, which WIFI and
     * ASSETS packets then use as UniqueID and HashKey.
     */
    private static String macAddr;
    /**
     * Used to report a spotted vbeacon.
     */
    private boolean didSpotVbeacon = false;
    /**
     * Heading samples appended by updateHeadingArray. For each packet getMagneticHeading moves the
     * whole array into updatedMagneticHeading and starts a new one, so every sample is sent
     * exactly once.
     */
    private JSONArray updatedHeading = null;
    /**
     * primary sensor data variables
     */
    private JSONArray updatedAltitude = null;
    /**
     * Each of these sensor buffers is appended by its didUpdate callback under lock and drained by
     * its get method while a packet is built. The get method swaps in a fresh JSONArray, so
     * samples gathered between two packets travel in the second packet only.
     */
    private JSONArray updatedGyroscope = null;
    private JSONArray updatedRawAcceleration = null;
    private JSONArray updatedGravity = null;
    private JSONArray updatedMagneticField = null;
    private JSONArray updatedUncalibratedGyroscope = null;
    private final JSONArray updatedGeomagneticRotationVector = null;
    private final JSONArray updatedRotationVector = null;
    private JSONArray updatedGameRotationVector = null;
    /**
     * Raised when heading accuracy drops below SENSOR_STATUS_ACCURACY_MEDIUM and lowered when it
     * recovers. getCompassInformation shows the calibration hint and clears it, and the next
     * low-accuracy sample raises it again, so the hint repeats on each packet while accuracy stays
     * low.
     */
    private boolean shouldUpdateAppAboutHeadingAccuracy = false;
    private JSONArray updatedLinearAcceleration = null;
    private JSONArray updatedMagneticHeading = null;
    /**
     * Refreshed on every checkInternetConnection call. reconnectConnection starts a new connection
     * attempt only while it is true.
     */
    private volatile boolean isInternetConnection = false;
    /**
     * True from the moment connectToMist is called until onConnected, onDisconnected, onError or
     * an offline sendMethod or sendMarvis cycle clears it. Together with connectionInitiationTime
     * it stops reconnectConnection from starting a second attempt within 1000 ms.
     */
    private volatile boolean isConnectionToWebSocketInitated = false;
    /**
     * Ensures changeMapIfRequired sends only one maps query while mapCache is still empty.
     * onSitesQuery sets it as well, and getMapDetailsFromCache clears it once the wanted map is
     * found.
     */
    private volatile boolean isMapRequested = false;
    /**
     * Lets storeSiteMapListToLocalCloud pass a site's map list to LocalCloud only once during the
     * life of this manager.
     */
    private boolean isStoreSiteMapListToLocalCloudCalled = false;
    private int requestCounter;
    private int responseCounter;
    // Counter for websocket client
    private long webSocketCounter;
    /**
     * The value -1 means there is nothing new to report. getLatencyDataToSend puts each
     * non-negative value into the next packet and then sets it back to -1. The didUpdate callbacks
     * refill them.
     */
    private long unansweredRequests = -1;
    private long timedOutRequests = -1;
    private long responseWebsocketCounter = -1;
    /**
     * Used to calculate the latency.
     */
    private long responseLatency = -1;
    private long responseSeqNum = -1;
    /**
     * Taken from InfoFromTerminator.Latency_ms in a location reply and sent once as CloudLatency.
     */
    private double backendLatency = -1.0;
    /**
     * Metrics
     */
    private long totalRequests;
    /**
     * totalRequests counts packets actually handed to the socket in sendInformation, and
     * totalResponses counts replies handled by receiveLocationData. Both go into every packet
     * header and to the debug listener. Their difference is the number of packets still unanswered
     * since this manager was created. Example: 120 requests and 117 responses leave 3 outstanding.
     */
    private long totalResponses;
    /**
     * Copied from the metrics hub when ressurectUpdates creates it. While true, the next metrics
     * message is tagged Baseline, and sendMetrics then clears both this flag and the hub's flag.
     */
    private boolean shouldSendMetricsNow;
    // Set once the websocket has disconnected
    private boolean isReconnect = false;
    /**
     * Used to set the comment that the user placed at a location.
     */
    private String comment = "";
    /**
     * Used to make sure that a comment is sent 5 times.
     */
    private int commentCounter;
    private LatLng commentedLocation;
    private boolean isCommentingModeOn;
    /**
     * Receives the raw and snapped points of both the client and the backend estimates from
     * publishCurrentDeadReckoningEstimates, but only after both estimate objects have been parsed
     * at least once.
     */
    private MistLocationAdvanceListener mistLocationAdvanceListener;
    /**
     * initWebSocket chooses these from environment. topic carries the main location packets and,
     * with mobile-client replaced by ondemand-location-zone, app-modified locations. wifiTopic and
     * assetsTopic replace it during WIFI and ASSETS surveys, and walkToolTopic depends on an exact
     * one-letter environment.
     */
    private String topic;
    private String wifiTopic;
    private String assetsTopic;
    private String walkToolTopic;
    private MistSensorManager mistSensorManager;
    /**
     *
     * Managers and Listeners
     */
    private MistLocationManager mistLocationManager;
    private MSTOrgCredentialsManager mistOrgCredentialsManager;
    // Event listener
    private MSTCentralManagerListener mstCentralManagerListener;
    /**
     * Receives counters and diagnostics: packet totals, send rate, latency histogram, unanswered
     * and timed-out counts, beacons sent, heading updates and RF recording results. Calls on it
     * are guarded by null checks, so leaving it unset only skips those reports.
     */
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;


    // Config vars
    public boolean locationEnabled = true;

    /**
     * Created by start (only when the app is already in background with background work enabled)
     * or by startBackground. It runs backgroundRunnableTask once a minute, and stopBackground
     * shuts it down and sets both fields to null.
     */
    private ScheduledExecutorService backgroundScheduledExecutorService;
    private ScheduledFuture backgroundScheduledFuture;
    // AppMode
    private AppMode appMode = AppMode.FOREGROUND;
    /**
     * Used to know when the comment occurred.
     */
    private Date commentTime;
    /**
     * marvisEnabled and locationEnabled are read when updates start and again in stop(), so
     * disableMarvis and disableLocation have to be called before start(). With location disabled,
     * start skips the prepare loop, the send loop and the location managers, leaving only the
     * sendMarvis loop and its socket.
     */
    public boolean marvisEnabled = true;
    /**
     * Passed to marvisManager when it is created and on each start.
     * setMarvisMaxSavedResultsSizeInKB also forwards later changes to an existing manager.
     */
    public long maxSavedResultsSizeInKB = 1024;
    private MarvisManager marvisManager;
    /**
     * Delay in milliseconds between sendMarvis runs. sendMarvisMethodTask reads it each time it
     * reposts, so a change made through setMarvisSendInterval applies from the next cycle on.
     */
    private int marvisSendInterval = 30000;
    private int marvisPassiveTestInterval =  1000;
    private int marvisActiveTestInterval = 30000;

    /**
     * Stores the credentials and context, derives orgNamespace, reads the host app's versionName
     * for sdkName and an SDK version from resources with a fixed fallback, and opens the private
     * preference file named mist. No managers, threads or sockets are created here; start() does
     * that.
     */
    public MSTCentralManager(Context context, String orgId, String orgSecret) {

        this.orgId = orgId;
        this.orgSecret = orgSecret;

        // The namespace is the org id without dashes, cut to 20 characters
        if (!TextUtils.isEmpty(orgId) && orgId.replaceAll("-","").length() > 20) {
            orgNamespace = orgId.replaceAll("-","").substring(0,20);
        }
        this.context = context;
        if(VERBOSE) MistLog.d(tag, "batteryUsage: " + getBatteryUsage());
        // The org id doubles as the default APH UUID that initiateManagers hands to each beacon
        // manager.
        defaultAPHUUID = orgId;

        String vName = "";
        try {
            vName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (ERROR) MistLog.e(tag,"NameNotFoundException while getting version. " + e.getMessage());
        }
        sdkName = "Production-SDK-v4.0.1.-App-" + vName;

        // The id returned here is sent as UniqueID, HashKey and MistID in packets and as HashKey
        // in sendMarvis messages.
        String id = MistIDGenerator.getMistUUID(context.getApplicationContext());
        mistUUID = id;
        try {
            sdkVersion = context.getApplicationContext().getString(R.string.mist_sdk_version);
        } catch (Exception e) {
            if (ERROR) MistLog.e(tag, "Error in fetching SDK version " + e.getMessage());
            sdkVersion = "1.5.12";
        }

        // Makes the first connected sendMethod cycle start the location and sensor managers and
        // query client information. onConnected later sets it from isReconnect.
        this.isFirstTime = true;
        if (DEBUG) {
            MistLog.d(tag, String.format(Locale.US, "*** MIST ID = %s ***", id));
            MistLog.d(tag, String.format(Locale.US, "*** ORG ID = %s ***", orgId));
        }
        initializeLatencyDebugData();
        // sharedPref is static and reassigned by every constructor. All instances open the same
        // file name, so they read the same client_mac value.
        sharedPref = context.getSharedPreferences("mist", Context.MODE_PRIVATE);
    }

    /**
     * Only stores the value; the running loop applies it on its next repost.
     */
    public void setMarvisSendInterval(int sendIntervalInMiliseconds) {
        marvisSendInterval = sendIntervalInMiliseconds;
    }

    /**
     * Stores the interval for the next marvisManager.start call and, if the manager already
     * exists, forwards it at once. setMarvisActiveTestInterval below works the same way.
     */
    public void setMarvisPassiveTestInterval(int marvisPassiveTestIntervalInMiliseconds) {
        marvisPassiveTestInterval = marvisPassiveTestIntervalInMiliseconds;
        MarvisManager marvisManager = this.marvisManager;
        if (marvisManager != null) {
            marvisManager.setPassiveTestInterval(marvisPassiveTestIntervalInMiliseconds);
        }
    }

    public void setMarvisActiveTestInterval(int marvisActiveTestIntervalInMiliseconds) {
        marvisActiveTestInterval = marvisActiveTestIntervalInMiliseconds;
        MarvisManager marvisManager = this.marvisManager;
        if (marvisManager != null) {
            marvisManager.setActiveTestInterval(marvisActiveTestIntervalInMiliseconds);
        }
    }

    private static final int OS_LOCATION_THRESHOLD = 10;
    private static int userLogLevel = 1;
    protected static String tag = MSTCentralManager.class.getSimpleName();
    // Tags and log levels for debugging
    private static final String TAG = MSTCentralManager.class.getSimpleName();
    private static final String PREFERENCE_NAME_MAIN = "com.dranotia.mist";
    private static SharedPreferences sharedPref;
    private boolean EDP;
    private boolean SDP;
    private final String mistUUID;
    private String hostUri;
    private String sdkVersion;
    /**
     * A value of 0 or less, including the default -1, selects the MistSensorManager constructor
     * without a scan duration. Positive values are passed on when the manager is created, and
     * setSensorScanningRate also restarts an existing manager with them.
     */
    private int sensorScanningRate = -1;
    /**
     * setDwell fills these. getMarkerJSONObject sends StartDwell with SDP and EndDwell with EDP in
     * the next marker and then clears them, so each dwell event appears in a single packet.
     */
    private String StartDwell, EndDwell;
    private String appName;
    private String clientName;
    /**
     * Packet sequence number. sendInformation increments it after every allowed send attempt, and
     * onConnected replaces it with a new AtomicLong starting at 1, so numbering restarts on each
     * connection.
     */
    private volatile AtomicLong seqNum = new AtomicLong(1);

    private final long lastSeqNumber = 0;
    private double lastX = 0;
    private double lastY = 0;
    /**
     * Snapped client heading from the last dead-reckoning reply. optDouble makes it NaN when the
     * reply has no heading. Exposed through getDrClientHeading.
     */
    private double drClientHeading = 0;
    private final double lastEpRequestMagneticHeading = 0;
    private final double lastOffset = 0;
    private final double lastSpeed = 0;
    private final double lastTimeDeadReckoningEstimateCalculated = 0;
    private static final int FILTER_VALUE = 5;
    private static final double BACKGROUND_REST_DURATION = 10.0;
    private static final double BACKGROUND_SEND_DURATION = 1.0;
    private static final int SEND_REST_REQUEST = 60 * 60 * 8;
    private static final int DEAD_RECKONING_THRESHOLD = 2;

    /**
     * useOffset, compassOffset and dDead are set by the app and copied unchanged into every packet
     * header by both basicInformation variants.
     */
    private boolean useOffset;
    private double slope;
    /**
     * Updated from LocationEstimates.Offset.Raw.Heading on each dead-reckoning pass and exposed
     * through getDrOffsetHeading.
     */
    private double drOffsetHeading;
    private double velocity;
    /**
     * Capacity is fixed at 60 when the queue is built. Once it is full, further inserts are
     * refused or must wait until items are removed.
     */
    // queue of message to be sent when there's no internet connection available
    private volatile ArrayBlockingQueue<MessageObject> messageObjectBlockingQueue = new ArrayBlockingQueue<MessageObject>(NO_INTERNET_CACHE_MAX_SIZE);
    /**
     * Number of packets sent since the last dropped packet.
     */
    private int sentCount = 0;
    /**
     * Counts connected sendMethod cycles. When it reaches 28800 it resets, and that cycle sends
     * nothing. At one cycle per 950 ms this happens roughly every 7.6 hours.
     */
    private int counterSinceLastRestRequest = 0;

    /**
     * Wall-clock time at which reconnectConnection last called connectToMist. A second call within
     * 1000 ms only logs instead of starting another attempt.
     */
    private volatile long connectionInitiationTime;
    /**
     * Set by onConnected. Cleared by onDisconnected, by onError and by checkInternetConnection
     * after 3 s offline. The send loop, the sendMarvis loop, the app-modified location senders and
     * the RF recording calls act only while it is true.
     */
    private volatile boolean isConnected;
    private boolean isConnectionUnderway = false;
    /**
     * Set by send and cleared inside sendInformation once the packet has been taken. sendMethod
     * skips its send while it is true.
     */
    private boolean isSending;
    /**
     * Ids from the last sites reply. changeMapIfRequired needs it to be non-null before it can
     * request maps while mapCache is still empty.
     */
    private String[] siteIdArray;
    // Map IDs
    private ArrayList<String> mapIDCache;
    /**
     * Current map. getMapDetailsFromCache builds a new instance whenever the LocalCloud map id
     * changes. It is null until the first map is found, and packet headers, listeners and the
     * virtual-beacon and RF callbacks read it.
     */
    private MSTMap mstMap;
    /**
     * Point chosen from the dead-reckoning reply according to mstMap.locationDotSource. It is
     * published to listeners after every prepareData pass, even when it has not changed.
     */
    private MSTPoint relativeLocation;
    private int compassOffset;
    /**
     * Used to keep track of the marker location.
     */
    private int startX, startY;
    /**
     * A value of -1 in either end coordinate marks a static marker: Motion is 0 and
     * walkSecondsCounter is not reset.
     */
    private int endX = -1, endY = -1;
    private String appVersion;
    private Date currentDateTime;
    private Date startTime;
    /**
     * Created lazily in preparePacketToSend with a UTC pattern. Both basicInformation variants
     * format currentDateTime with it, so they depend on preparePacketToSend having run at least
     * once.
     */
    private SimpleDateFormat df;
    /**
     * Used to know when the marker was set
     */
    private String dateMarkerVisited;
    /**
     * When on, receiveLocationData replaces each coordinate with the mean of the last five. When
     * off, receiveLocationData discards the stored history on the next reply.
     */
    private boolean isSmoothingOn = false;
    private final boolean isInBackground = false;

    // Mist Beacon Manager
    private MistBeaconManager mistBeaconManager;

    private static final String RECORDING_IN_PROGRESS = "IN_PROGRESS";
    private static final String RECORDING_COMPLETED = "COMPLETED";
    private static final int SEND_INTERVAL = 950;
    private static final String RECORDING_STATUS = "RecordingStatus";
    private final String orgSecret;
    private String orgNamespace;
    /**
     * First moment the network was seen down; null while online. sendMethod turns the gap into
     * noInternet when it finds the socket connected and then clears it. checkInternetConnection
     * uses it for the 3-second disconnect rule.
     */
    private Date lastInternetDown;
    /**
     * Created in initiateManagers when location is enabled. saveClientInformation,
     * getClientInformation and the RF recording calls use it, so they need start() first.
     */
    private MistRestApiManager mistRestApiManager;
    private final String orgId;
    private boolean enableDebugLogging;


    /**
     * Network Manager Interface
     */
    private MistNVWebSocketManager webSocketManagerProducer;

    private String logTopic;
    private boolean isSiteSurveyEnabled;

    /**
     * Set by sendAppModifiedLocationXY. getAppModifiedLocationToSend sends the XY pair once as
     * ModifiedEstimate_App, then clears the flag so later packets carry -1,-1.
     */
    private boolean didAppModifiedLocationXY;
    /**
     * Set by sendAppModifiedLocation and consumed once by getAppModifiedLocationToSend under lock.
     * It takes precedence over an XY pair set at the same time.
     */
    private LatLng appModifiedLocationLatLong;
    private double appModifiedLocationX = -1.0;
    private double appModifiedLocationY = -1.0;

    private Date vbeaconSpotDate;
    /**
     * Guards the sensor buffers, the app-modified location, beam trimming and the manager start
     * and stop helpers. It is reentrant, so nested helpers such as stopLocationForBackground
     * calling stopAllLocationManagers can take it again on the same thread.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Raised when a background send window ends. The next backgroundRunnableTask run clears it and
     * stops location collection; stopBackground also clears it.
     */
    private boolean shouldStopAndDisconnect = false;
    /**
     * Start of the current background rest, compared by backgroundRunnableTask against
     * restDurationInBackgroundInMins.
     */
    private long restStart;
    /**
     * Number of map switches made by changeMapIfRequired. It is sent in every Debug block and
     * reset to 0 by stop().
     */
    private long mapChangeCounter;
    // Starting point while sending
    private long sendStart;
    private boolean didGetBeacons = false;
    private final boolean shouldEnableDebugInfo = true;
    private boolean isFirstTime;
    private boolean shouldSendLocationResponseAlways = true;
    private boolean isLastKnownLocationResponsePossible = false;
    private final boolean isFileContentsForWalkAlreadySent = true;
    /**
     * When false, MilliBars is sent as 0.0, but the averaged pressure is still reported to the
     * listeners.
     */
    private boolean shouldSendPressure = true;
    private String walkComment = "";
    /**
     * Used to keep track of the walk time.
     * Essentially keeps track of how long it has been since the user last moved.
     */
    private int walkSecondsCounter = 0;
    private final boolean hasStartedWriting = false;
    /** Status of the marker collection: "start", "accuracy", "stop" or "none". */
    private String collectionStatus = "none";
    /**
     * collectionStatus holds start, accuracy, stop or none. getTestDataToSendIfApplicable sends
     * one stop marker and then turns stop into none, and any other string sends no marker at all.
     * collectionCounter counts throttled sends while the status is start; setCollectionStatus
     * resets it for start or accuracy, and getCollectionCounter resets it once the status is stop.
     */
    private int collectionCounter = 0;
    private String waypointName;

    private LatLng mapOrigin;
    /**
     * Used to know if the user is in data collection mode or in non data collection mode.
     */
    private boolean isDataCollectionOn;
    // seconds without internet
    private boolean isLocationCollectionOn;
    // Mist Virtual Beacon Manager
    private MistVirtualBeaconManager mistVirtualBeaconManager;
    /**
     * Set by start and cleared by terminateLocationUpdates and by reconnectConnection when it
     * starts a connection. On a return to foreground, setAppMode restarts updates only while it is
     * false.
     */
    private boolean isAppStarted;
    private Date endTime;
    /**
     * When true, each dead-reckoning reply is appended as one JSON line to
     * dr_response_recording.txt under /Mist/ on external storage.
     */
    private boolean isWriteDRResultEnabled = false;
    private final boolean isSnapToPathForDREnabled = false;

    private static final int INTERNET_DOWN_TOLERANCE = 3000;
    private static final String FILENAME = "walkabout_test_results";

    /**
     * Declared as Enum but holds SurveyType values, which sendInformation compares with equals.
     */
    Enum currentSurveyType = SurveyType.NONE;

    /**
     * numOfSites is set once, from the first non-empty sites reply. numOfSitesRemaining counts
     * down with each maps reply, and the debug listener hears didReceivedAllMaps when it reaches 0
     * or below.
     */
    private volatile AtomicInteger numOfSites = new AtomicInteger(0);
    private volatile AtomicInteger numOfSitesRemaining = new AtomicInteger(0);

    private MistCommonManager mistCommonManager;

    /**
     * Text of the last location. Coordinates are shown raw when smoothing is off and rounded to
     * two decimals when smoothing is on, e.g. X 12.35 Y 4.5.
     */
    protected String responseString;
    protected String testString;
    /**
     * Latest result from marvisManager. It is set to null once it has been sent or saved, and it
     * is overwritten at the start of every sendMarvis cycle.
     */
    private JSONObject marvisData;
    private static final int PRUNE_LIMIT = 100;
    private static final String WAYPOINT_NODE_NAME = "WaypointName";
    private static final int NUM_OF_SIGNIFICANT_DIGITS = 3;
    /**
     * Histogram of reply latencies. Keys are seconds with one decimal, and every latency above 2.0
     * s is pooled under the key 2.0.
     */
    private HashMap<String, Integer> requestInTimeIntsHistoric;
    private static final int WEBSOCKET_NON_RESPONSIVE_TOLERANCE = 1000;
    private static final int NO_RESPONSE_IDLE_TIME = 8;
    /**
     * Counts cycles in which no location reply arrived. Any reply resets it, and it wraps back to
     * 0 when it reaches 8.
     */
    private int noResponseIdleTimeCounter = 0;
    /**
     * Packets sent since the last location reply. Each reply and each new connection reset it, and
     * checkIfCorrectiveActionNeedsToBeTaken reports it to the debug listener after every allowed
     * send attempt.
     */
    private int numMessageSentWithNoResponseCounter;

    //smart background sync values
    private boolean shouldWorkInBackground = false;
    /**
     * Length of the background send window, counted in packets: sendInformation allows
     * sendDurationInBackgroundInMins * 60 sends before switching to Resting, e.g. 60 sends for
     * 1.0. restDurationInBackgroundInMins is checked by a once-a-minute task, so a rest can run up
     * to a minute past its nominal length.
     */
    private double sendDurationInBackgroundInMins = 1.0;
    // API params
    private double restDurationInBackgroundInMins = 10.0;
    // Background State
    private BackgroundState backgroundState = BackgroundState.Unknown;
    /**
     * Last client-information reply that contained a name. getDeviceInformation prints the whole
     * object.
     */
    private JSONObject clientInformation;
    // Count of messages sent in the background
    private int backgroundSendCounter = 0;

    /**
     * Copies of the marker start position, sent as Current and as StaticX and StaticY in each
     * marker.
     */
    private int staticX, staticY;

    /**
     * Non-empty only after the five-argument setMarkerInformation. While set, markers carry
     * RecordingId and WaypointName, plus RecordingStatus when the status is start or stop.
     */
    private String rfRecordingId;

    // Messages logic
    private JSONObject drDotEstimate;
    /**
     * drDotEstimate and leDotEstimate hold the Client and Backend parts of the last
     * LocationEstimates reply. publishCurrentDeadReckoningEstimates feeds the advance listener
     * from them once both have been set.
     */
    private JSONObject leDotEstimate;
    /**
     * When true and no RF recording is running, every dead-reckoning reply's Hash and full State
     * are attached as DRInternals.
     */
    private volatile boolean shouldSendDRInternalsAlways;

    /**
     * True between startRFDiagRecording and stopRFDiagRecording. It decides whether DRInternals
     * travel with each packet and whether the first one carries the full state.
     */
    private volatile boolean isStartRfRecordingInitiated = false;

    /**
     * Captured together with currentDateTime in preparePacketToSend and sent as TimeMs.
     * onConnected replays queued packets with this value, and onHandleForResponse compares queued
     * packets by it.
     */
    private long currentTimeInMilliseconds;

    /**
     * Set by setDwell and sent as dwell in every marker, unlike the one-shot start and end fields.
     */
    private boolean dwellingState;

    private String timeStamp = "";
    private boolean dDead;
    /**
     * Set when the app enters background. The next FOREGROUND setAppMode call with isAppStarted
     * false restarts updates and clears it.
     */
    private boolean didJustMoveBackToForeground = false;

    /**
     * Windows of the last five raw coordinates, used by averageX and averageY.
     */
    private ArrayList<Double> xPrevious;
    private ArrayList<Double> yPrevious;

    /**
     * Sending, sendMarvis uploads and packet preparation each run on their own HandlerThread, so
     * none of them blocks the caller or the other two loops.
     */
    private volatile Handler sendMethodHandler;
    private volatile HandlerThread sendMethodHandlerThread;

    private volatile Handler sendMarvisMethodHandler;
    private volatile HandlerThread sendMarvisMethodHandlerThread;

    private volatile Handler prepareDataHandler;
    private volatile HandlerThread prepareDataHandlerThread;

    /**
     * Reposts itself before doing the work, so a failing sendMethod call does not end the loop,
     * and runs are spaced 950 ms from the start of one to the start of the next. Setting
     * sendMethodHandler to null ends the chain after the current run.
     */
    private final Runnable sendMethodTask = new Runnable() {
        public void run() {
            Handler handler = sendMethodHandler;
            if (handler != null) {
                handler.postDelayed(this, SEND_INTERVAL);

                try {
                    sendMethod();
                } catch (Exception e) {
                    Log.e(TAG, "Exception in sendMethod stacktrace is " + Arrays.toString(e.getStackTrace()));
                }
            }
        }
    };

    /**
     * Same self-reposting shape as sendMethodTask, with marvisSendInterval read again on every
     * run.
     */
    private final Runnable sendMarvisMethodTask = new Runnable() {
        public void run() {
            Handler handler = sendMarvisMethodHandler;
            if (handler != null) {
                handler.postDelayed(this, marvisSendInterval);

                try {
                    sendMarvis();
                } catch (Exception e) {
                    Log.e(TAG, "Exception in sendMarvisMethod stacktrace is " + Arrays.toString(e.getStackTrace()));
                }
            }
        }
    };

    /**
     * Reposts every 950 ms. prepareData catches its own exceptions, so none of them reach the
     * looper and end the chain.
     */
    private final Runnable prepareDataTask = new Runnable() {
        public void run() {
            Handler handler = prepareDataHandler;
            if (handler != null) {
                handler.postDelayed(this, SEND_INTERVAL);

                prepareData();

            }
        }
    };

    /**
     * Runs once a minute on the background scheduler and acts only while the state is Resting. The
     * first run after a send window stops location collection. Later runs wait until
     * restDurationInBackgroundInMins have passed, then set Transition and restart updates.
     * Example: with 10 minutes and a rest started at t = 20 s, the rest ends on the first run
     * after t = 620 s.
     */
    private final Runnable backgroundRunnableTask = new Runnable() {
        public void run() {
            if (backgroundState == BackgroundState.Resting) {
                if (shouldStopAndDisconnect) {
                    if (VERBOSE) {
                        MistLog.v(tag, "Just entering rest. Need to terminate managers");
                    }
                    shouldStopAndDisconnect = false;
                    Log.d(TAG, "DebugLog: Terminate Location Updates -- Resting");
                    stopLocationForBackground();
                } else {
                    if (VERBOSE) {
                        MistLog.v(tag, "Continuing to rest");
                    }
                    if (System.currentTimeMillis() - restStart > (restDurationInBackgroundInMins * 60.0 * 1000.0)) {
                        if (VERBOSE) {
                            MistLog.v(tag, "Rest duration is over");
                        }
                        backgroundState = BackgroundState.Transition;
                        ressurectUpdates();
                    }
                }
            }
        }
    };



  /**
   * Stores the limit for the next manager creation and forwards it to marvisManager if one already
   * exists.
   */
  public void setMarvisMaxSavedResultsSizeInKB(long maxSavedResultsSizeInKB) {
    this.maxSavedResultsSizeInKB = maxSavedResultsSizeInKB;
    if (marvisManager != null) {
      marvisManager.setMaxSavedResultsSizeInKB(maxSavedResultsSizeInKB);
    }
  }

  public void disableMarvis() {
    marvisEnabled = false;
  }
  public void disableLocation() { locationEnabled = false; }

  public String getOrgId() {
    return orgId;
  }

  public String getOrgSecret() {
    return orgSecret;
  }

  public String getEnvironment() {
    return environment;
  }

  /**
   * initWebSocket reads the environment only while no producer exists, so set it before the first
   * start().
   */
  public void setEnvironment(String env) {
    this.environment = env;
  }

  /**
   * Window sizes below 1 make initiateManagers fall back to the beacon manager constructor without
   * a window or raw-RSSI flag.
   */
  public MSTCentralManager(Context context, String orgId, String orgSecret, int beaconSlidingWindow, boolean shouldSendRawRSSIs) {
    this(context, orgId, orgSecret);
    this.beaconSlidingWindow = beaconSlidingWindow;
    this.shouldSendRawRSSIs = shouldSendRawRSSIs;
  }

  /**
   * The listener-taking constructors below chain to the three-argument one and then attach their
   * listeners; the setters give the same result.
   */
  @Deprecated
  public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerListener mstCentralManagerListener) {
    this(application, orgId, orgSecret);
    this.mstCentralManagerListener = mstCentralManagerListener;
  }

  @Deprecated
  public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener) {
    this(application, orgId, orgSecret);
    this.mstCentralManagerIndoorOnlyListener = mstCentralManagerIndoorOnlyListener;
  }

  @Deprecated
  public MSTCentralManager(Application application, String orgId, String orgSecret,
                           MSTCentralManagerListener mstCentralManagerListener,
                           MSTCentralManagerDebugListener mstCentralManagerDebugListener) {
    this(application, orgId, orgSecret, mstCentralManagerListener);
    this.mstCentralManagerDebugListener = mstCentralManagerDebugListener;
  }

  @Deprecated
  public MSTCentralManager(Application application, String orgId, String orgSecret,
                           MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener,
                           MSTCentralManagerDebugListener mstCentralManagerDebugListener) {
    this(application, orgId, orgSecret, mstCentralManagerIndoorOnlyListener);
    this.mstCentralManagerDebugListener = mstCentralManagerDebugListener;
  }


  @Deprecated
  public MSTCentralManager(Application application, String orgId, String orgSecret,
                           MSTCentralManagerListener mstCentralManagerListener,
                           MSTCentralManagerDebugListener mstCentralManagerDebugListener,
                           int beaconSlidingWindow, boolean shouldSendRawRSSIs) {
    this(application, orgId, orgSecret, mstCentralManagerListener, mstCentralManagerDebugListener);
    this.beaconSlidingWindow = beaconSlidingWindow;
    this.shouldSendRawRSSIs = shouldSendRawRSSIs;
  }

  @Deprecated
  public MSTCentralManager(Application application, String orgId, String orgSecret,
                           MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener,
                           MSTCentralManagerDebugListener mstCentralManagerDebugListener,
                           int beaconSlidingWindow, boolean shouldSendRawRSSIs) {
    this(application, orgId, orgSecret, mstCentralManagerIndoorOnlyListener, mstCentralManagerDebugListener);
    this.beaconSlidingWindow = beaconSlidingWindow;
    this.shouldSendRawRSSIs = shouldSendRawRSSIs;


  }

  @Deprecated
  public BatteryUsage getBatteryUsage() {

    return batteryUsage;
  }

  @Deprecated
  public void setBatteryUsage(BatteryUsage batteryUsage) {
    //Overriding reported battery level
    this.batteryUsage = batteryUsage;
  }

  /**
   * Creates a fresh map of historic request timings used for latency debug data.
   */
  private void initializeLatencyDebugData() {

    requestInTimeIntsHistoric = new HashMap<String, Integer>();

  }

  /**
   * The metrics hub is created in ressurectUpdates only when location is enabled, so this needs
   * start() first.
   */
  public void updateBatteryLevel(double bl) {
    mistLoggingMetricsHub.updateBatteryLevel(bl);
  }

  /**
   * Forwards to the beacon manager only while one exists, so the value is not applied before
   * start() or after stop(); updateSendRawRssisStatus behaves the same way.
   */
  public void updateSlidingWindowSize(int size) {
    if (mistBeaconManager != null) {
    mistBeaconManager.updateSlidingWindowSize(size);
    }
  }

  public void updateSendRawRssisStatus(boolean status) {
    if (mistBeaconManager != null) {
      mistBeaconManager.updateSendRawRssisStatus(status);
    }
  }

  public void setMSTCentralManagerListener(MSTCentralManagerListener mstCentralManagerListener) {
    this.mstCentralManagerListener = mstCentralManagerListener;
  }

  public void setMSTCentralManagerDebugListener(MSTCentralManagerDebugListener mstCentralManagerDebugListener) {
    this.mstCentralManagerDebugListener = mstCentralManagerDebugListener;
  }

  public void setMSTCentralManagerIndoorOnlyListener(MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener) {
    this.mstCentralManagerIndoorOnlyListener = mstCentralManagerIndoorOnlyListener;
  }

  public void setSmoothing(boolean smoothing) {
    isSmoothingOn = smoothing;
  }

  private String getMistUUID() {
    return mistUUID;
  }

  /**
   * Returns the origin of the current map. It is null before a map is loaded or when the map had
   * no latlng_tl entry.
   */
  public LatLng getMapOrigin() {
    if (mstMap != null && mstMap.mapOrigin != null) {
      return mstMap.mapOrigin;
    } else {
      return null;
    }
  }

  public MSTMap getMapDetails() {
    if (mstMap != null && DEBUG)
      MistLog.d(tag, "Get Map Details " + mstMap.mapName);
    return mstMap;
  }

  /**
   * Called after every allowed send attempt, but sends only when the metrics hub asks for it. The
   * topic is the log topic with logs replaced by stats, e.g. mobile-logs-production becomes
   * mobile-stats-production. The hub's counter is reset even when date is null and nothing was
   * sent.
   */
  private void sendMetrics(JSONObject deviceInformation, String date) {
    if (mistLoggingMetricsHub.shouldSendMetrics()) {
      if (date != null) {
        try {
          deviceInformation.put("Topic", logTopic.replace("logs", "stats"));
          // AppID is added only when the app name equals Unknown ignoring case, and is then
          // combined with the version, e.g. Unknown 1.2.
          if (getAppName() != null && getAppVersion() != null && getAppName().equalsIgnoreCase("Unknown")) {
            deviceInformation.put("AppID", getAppName().concat(" ").concat(getAppVersion()));

          }

          if (shouldSendMetricsNow) {
            deviceInformation.put("Baseline", true);
          }
          if (DEBUG)
            MistLog.d(tag, "Sending metrics " + deviceInformation + " to " + logTopic.replace("logs", "stats"));
          webSocketManagerProducer.sendMetrics(deviceInformation);
          if (DEBUG)
            MistLog.d(tag, "Sending Metric " + deviceInformation);
          shouldSendMetricsNow = false;
          mistLoggingMetricsHub.shouldSendMetricsNow = false;
        } catch (JSONException e) {
          if (ERROR)
            MistLog.e(tag, "JSONException sendMetrics. " + e.getMessage());
        }

      }

      mistLoggingMetricsHub.metricsCounter = 0;
    }
  }

  /**
   * Sends the hub's pending log message once per request. The flag and beaconsNotOnMap are both
   * cleared whether or not a message went out.
   */
  private void sendLogs(JSONObject deviceInformation, String date) {
    if (mistLoggingMetricsHub.shouldLoggingOccur) {
      if (date != null) {

        try {
          deviceInformation.put("Topic", logTopic);
          if (getAppName() != null && getAppVersion() != null && getAppName().equalsIgnoreCase("Unknown")) {
            deviceInformation.put("AppID", getAppName().concat(" ").concat(getAppVersion()));

          }
          deviceInformation.put("Message", mistLoggingMetricsHub.getLogMessage());
          if (DEBUG)
            MistLog.d(tag, "Sending logs " + deviceInformation + " to " + logTopic);
          webSocketManagerProducer.sendLogs(deviceInformation);
          if (DEBUG)
            MistLog.d(tag, "Sending Logs " + deviceInformation);
        } catch (JSONException e) {
          if (ERROR)
            MistLog.e(tag, "JSONException sendLogs. " + e.getMessage());
        }
      }

      mistLoggingMetricsHub.shouldLoggingOccur = false;
      beaconsNotOnMap = null;
    }
  }

  /**
   * Only reports the current no-reply count to the debug listener; nothing else happens here.
   */
  private void checkIfCorrectiveActionNeedsToBeTaken() {
    if (mstCentralManagerDebugListener != null) {
      mstCentralManagerDebugListener.onMessageSentWithNoResponseCountUpdated(numMessageSentWithNoResponseCounter);
    }
  }

  /** Method to send a modified location to the server by the app if it thinks the current location from the SDK is not correct.
   * <p>
   * This is from the client (mobile device) to Mist Cloud.
   * <p>
   * This is only sent if there is a connection, a current map with an id and a location.
   * It does not intercept any normal communication between the SDK and server.
   *
   * @param  modifiedLocation Location as latitude and longitude
   */
  public void sendAppModifiedLocation(LatLng modifiedLocation) {
    try {
      // Held across building and sending, so getAppModifiedLocationToSend cannot consume
      // appModifiedLocationLatLong halfway through.
      lock.lock();
      // Stored before the checks, so even when nothing is sent now, the next regular packet still
      // carries the location as ModifiedEstimateLatLong_App.
      appModifiedLocationLatLong = modifiedLocation;
      JSONObject deviceInfo = basicDeviceInfo();

      if (!isConnected || this.mstMap == null || this.mstMap.mapId == null || appModifiedLocationLatLong == null) {
        if (DEBUG) {
          if (isConnected == false)
            MistLog.d(tag, "Connection is down");
          else
            MistLog.d(tag, "MSTMap is null or MSTMap object has a null id");
        }
        return;
      }

      try {
        JSONObject jsonObj = basicInformation(deviceInfo);
        // Example: mobile-client-production becomes ondemand-location-zone-production.
        jsonObj.put("Topic", topic.replace("mobile-client", "ondemand-location-zone"));
        jsonObj.put("Type", "BLE");
        jsonObj.put("MapName", this.mstMap.mapId);
        jsonObj.put("Latitude", modifiedLocation.latitude);
        jsonObj.put("Longitude", modifiedLocation.longitude);
        JSONObject est = new JSONObject();
        // X and Y come from getXWithMapOrigin and getYWithMapOrigin, which return 0.0 while
        // mapOrigin is null.
        est.put("X", getXWithMapOrigin(mapOrigin,modifiedLocation));
        est.put("Y", getYWithMapOrigin(mapOrigin, modifiedLocation));
        jsonObj.put("Estimate", est);

        JSONObject latLong = new JSONObject();
        latLong.put("Lat", modifiedLocation.latitude);
        latLong.put("Long", modifiedLocation.longitude);
        jsonObj.put("EstimateLatLong", latLong);

        if (mstCentralManagerListener != null) {
          mstCentralManagerListener.receivedLogMessageForCode("Begin sending app modified location", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
        } if (mstCentralManagerIndoorOnlyListener != null) {
          mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Begin sending app modified location", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
        }

        webSocketManagerProducer.sendAppModifiedLocation(MistCompression.getCompressedStream(jsonObj));

      } catch (JSONException e) {
        if (ERROR)
          MistLog.e(tag, "JSON Extraction error while sending location request. " + e.getMessage());
      }
    } catch (NullPointerException npe) {
      if (ERROR)
        MistLog.e(tag, "NPE in sendAppModifiedLocationLatLong when modifiedLocation = " + modifiedLocation + " and appModifiedLocationLatLong = " + appModifiedLocationLatLong);
    } finally {
      lock.unlock();
    }

  }

  /** Method to send a modified location to the server by the app if it thinks the current location from the SDK is not correct.
   * <p>
   * This is from the client (mobile device) to MSTCloud.
   * <p>
   * This is only sent if there is a connection and a current map with an id.
   * It does not intercept any normal communication between the SDK and server.
   *
   * @param  appModifiedLocationX The x pixel of a map as a double
   * @param  appModifiedLocationY The y pixel of a map as a double
   */
  public void sendAppModifiedLocationXY(double appModifiedLocationX, double appModifiedLocationY) {
    JSONObject deviceInfo = basicDeviceInfo();
    this.appModifiedLocationX = appModifiedLocationX;
    this.appModifiedLocationY = appModifiedLocationY;
    // Set before the connection check, so a pair that is not sent now still goes out once in the
    // next regular packet.
    didAppModifiedLocationXY = true;

    if (!isConnected || this.mstMap == null || this.mstMap.mapId == null) {
      if (DEBUG) {
        if (isConnected == false)
          MistLog.d(tag, "Connection is down");
        else
          MistLog.d(tag, "MSTMap is null or MSTMap object has a null id");
      }
      return;
    }

    try {
      JSONObject jsonObj = basicInformation(deviceInfo);
      // Same topic rewrite as sendAppModifiedLocation, e.g. mobile-client-staging becomes
      // ondemand-location-zone-staging.
      jsonObj.put("Topic", topic.replace("mobile-client", "ondemand-location-zone"));
      jsonObj.put("Type", "BLE");
      jsonObj.put("MapName", this.mstMap.mapId);
      JSONObject est = new JSONObject();
      est.put("X", this.appModifiedLocationX);
      est.put("Y", this.appModifiedLocationY);
      jsonObj.put("Estimate", est);

      if (mstCentralManagerListener != null) {
        mstCentralManagerListener.receivedLogMessageForCode("Begin sending app modified location", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
      } if (mstCentralManagerIndoorOnlyListener != null) {
        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Begin sending app modified location", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
      }
      webSocketManagerProducer.sendAppModifiedLocation(MistCompression.getCompressedStream(jsonObj));

    } catch (JSONException e) {
      if (ERROR)
        MistLog.e(tag, "JSON Extraction error while sending location request. " + e.getMessage());
    }

  }


  /**
   * Prepares packet to be sent to Mist cloud from list of beacon objects,
   * battery voltage, sensor information, app state, app name and version, topic.
   *
   * @param beaconInfo  list of beacon objects as JSONArray
   * @return   A {@link org.json.JSONObject} object that is the complete packet to be sent to Mist cloud.
   */
  private JSONObject preparePacketToSend(JSONArray beaconInfo) {

    JSONObject jsonObject = new JSONObject();

    try {
      JSONObject deviceInformation = basicDeviceInfo();


      if (DEBUG) {
        MistLog.d(tag, "Sending data to Mist Cloud: UUID = " + getMistUUID());
      }

      try {
        // Built once and reused. The pattern writes UTC with four fraction digits padded from the
        // milliseconds, e.g. 10:15:30.0042Z for 42 ms.
        if (df == null) {
          df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
          TimeZone tz = TimeZone.getTimeZone("UTC");
          df.setTimeZone(tz);
        }
        Date now = new Date();
        long msDiffForLoggingTime = 0;
        // Gap since the previous packet, 0 on the first one, reported as the debug send rate;
        // about 950 ms in steady state.
        if (currentDateTime != null) {
          msDiffForLoggingTime = now.getTime() - currentDateTime.getTime();
        }
        currentDateTime = now;
        currentTimeInMilliseconds = System.currentTimeMillis();

        provideSendRateForDebug(msDiffForLoggingTime);

        basicInformation(jsonObject, deviceInformation);
        backgroundInformation(jsonObject);
        checkIfDebugInfoToSend(jsonObject);

        // The order matters: the header must exist first, and getLinearAcceleration and
        // getMagneticHeading refill the arrays that getSensorDataToSend then copies into the
        // packet.
        getLinearAcceleration();

        getMagneticHeading();

        getSensorDataToSend(jsonObject);

        getMapDataToSend(jsonObject);

        getLatencyDataToSend(jsonObject);

        getAppModifiedLocationToSend(jsonObject);

        getTestDataToSendIfApplicable(jsonObject);

        // Inside this branch, a background send window also ends after 60 s plus the window length
        // since sendStart. Example: 1.0 minute gives a cutoff at 120,000 ms; the state then
        // becomes Resting and the next background task run stops collection.
        if (mistBeaconManager != null && mistBeaconManager.isBeaconCollectionOn()) {
          //stop here if necessary
          if (appMode == AppMode.BACKGROUND && backgroundState == BackgroundState.Sending && sendStart > 0 && System.currentTimeMillis() - sendStart > (60 + 60 * sendDurationInBackgroundInMins) * 1000) {
            //should sleep and disconnect
            backgroundState = BackgroundState.Resting;
            restStart = System.currentTimeMillis();
            shouldStopAndDisconnect = true;
          }

          // A null list counts as an empty round, like an empty array.
          if (beaconInfo != null) {

            if (beaconInfo.length() > 0) {

              noBeaconsHeard = 0;
            } else {
              noBeaconsHeard++;
            }

            //stop sending beacons after too many rounds without any
            if (noBeaconsHeard <= 20) {
              // Trimming happens before the array is stored, so the packet and the debug copy hold
              // at most 100 beacons.
              onlyTopBeams(beaconInfo);


              shouldSend = true;

              jsonObject.put("Beacon", beaconInfo);
              String uuidsMajMin = null;
              JSONArray beaconFrames = null;
              if (mistBeaconManager != null) {
                uuidsMajMin = mistBeaconManager.getBeaconTypesInformation();
                beaconFrames = mistBeaconManager.getBeaconFrameInformation();
              }

              if (uuidsMajMin != null) {
                jsonObject.put("BeaconType", uuidsMajMin);
              } else {
                jsonObject.put("BeaconType", "");
              }
              if (beaconFrames != null) {
                jsonObject.put("BeaconFrame", beaconFrames);
              } else {
                jsonObject.put("BeaconFrame", new JSONArray());
              }
            } else {
              // After more than 20 empty rounds the packet still carries an empty Beacon array,
              // but shouldSend turns false, so sendInformation drops the packet.
              shouldSend = false;

              beaconInfo = new JSONArray();
              jsonObject.put("Beacon", beaconInfo);
            }

            provideBeaconInfoForDebug(beaconInfo);
          } else {
            shouldSend = false;
            noBeaconsHeard++;
            jsonObject.put("Beacon", new JSONArray());
          }

        } else {
          shouldSend = false;
          jsonObject.put("Beacon", new JSONArray());
        }

        //restart beacon collection every 20 rounds without beacons
        if (noBeaconsHeard > 0 && noBeaconsHeard % 20 == 0) {
          // Example: the manager restarts at 20, 40 and 60 consecutive empty rounds. One non-empty
          // round, or a new connection, sets the count back to 0.
          if (mistBeaconManager != null) {
            mistBeaconManager.restart();
          }
        }

      } catch (JSONException e) {
        if (ERROR)
          MistLog.e(tag, "JSON Extraction error while sending location request. " + e.getMessage());
      }

    } catch (Exception e) {
      MistLog.e(TAG, "Exception while preparing paccket for sending. " + e.getMessage());
    }


    return jsonObject;
  }


  /**
   * Adds MessageObject to a blockingQueue to be sent to Mist cloud when there is intermittent loss of connection.
   * @param messageObject  MesageObject with packet to send and status code
   */
  private synchronized void addToNoInternetCache(MessageObject messageObject) {
    // Keeps the newest 60 packets: when the queue is full, the oldest one is removed before the
    // new one is added. Example: with 60 queued, packet 61 evicts the first. Synchronized on this,
    // like the pop and handle methods, so queue edits do not interleave.
    if (messageObjectBlockingQueue.size() >= 60) {
      popFromNoInternetCache();
      messageObjectBlockingQueue.add(messageObject);
    } else {
      messageObjectBlockingQueue.add(messageObject);
    }
  }

  /**
   * Returns the oldest packet's JSON and removes it from the queue, or null when the queue is
   * empty.
   */
  private synchronized JSONObject popFromNoInternetCache() {
    if (messageObjectBlockingQueue != null && messageObjectBlockingQueue.size() > 0) {
      MessageObject messageObject = messageObjectBlockingQueue.remove();
      if (messageObject != null) {
        return messageObject.getJsonObject();
      } else
        return null;
    } else {
      return null;
    }
  }

  /**
   * Marks a packet replayed after a reconnect with isRetry. A null input gives a null output.
   */
  private synchronized JSONObject addFlagToRequestsInCache(JSONObject jsonObject) {
    if (jsonObject != null) {
      try {
        jsonObject.put("isRetry", true);
        return jsonObject;
      } catch (JSONException jse) {
        if (ERROR)
          MistLog.e(tag, "JSONException in addFlagToRequestsInCache");
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Marks the manager as sending and passes the basic device information on to {@link #sendInformation(boolean, JSONObject)}.
   */
  private synchronized void send(boolean shouldSend) {
    isSending = true;
    JSONObject deviceInformation = basicDeviceInfo();
    sendInformation(shouldSend, deviceInformation);
  }


    /**
     * Passes the prepared packet to LocalCloud and copies parts of the returned reply back into
     * the same packet before it is queued: Sequence, LocationEstimates, DRVersion, DrParams,
     * LocEst and DRInternals. It also refreshes drDotEstimate, leDotEstimate, both headings and
     * relativeLocation. Missing sections are skipped one by one, and a JSONException stops the
     * rest of the merge but keeps what was already added.
     */
    private void calculateDeadReckoningEstimatesAndAppendResults(JSONObject j) {
        try {
            JSONObject respMsgObj = LocalCloud.getInstance().getDrEstimates(j);
            if (isWriteDRResultEnabled) {
                saveFile("dr_response_recording.txt", respMsgObj);
            }
            Log.i(TAG, respMsgObj != null ? respMsgObj.toString() : "respMsgObj is null");

            if (respMsgObj != null && respMsgObj.has("Sequence")) {
                j.put("Sequence", respMsgObj.getJSONObject("Sequence"));
            }
            // LocationEstimates may be JSON null. opt returns the JSONObject.NULL sentinel, whose
            // text is null, and the string check filters it out.
            if (respMsgObj != null && respMsgObj.has("LocationEstimates") && (respMsgObj.opt("LocationEstimates") != null && !respMsgObj.opt("LocationEstimates").toString().equalsIgnoreCase("null"))) {
                MistLog.i("GoLogApp", "Go response");
                MistLog.i("GoLogApp", respMsgObj.getJSONObject("LocationEstimates").toString());
                if (getEnabledPacketLogging()) {
                    String message = respMsgObj.getJSONObject("LocationEstimates").toString();
                    Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\tDR Response " + message, "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
                }

                j.put("LocationEstimates", respMsgObj.getJSONObject("LocationEstimates"));
                drDotEstimate = respMsgObj.getJSONObject("LocationEstimates").getJSONObject("Client");
                leDotEstimate = respMsgObj.getJSONObject("LocationEstimates").getJSONObject("Backend");

                drClientHeading = drDotEstimate.getJSONObject("Snapped").optDouble("Heading");
                // optDouble turns a missing heading into NaN instead of throwing, but
                // getJSONObject still throws when Offset or Raw is missing.
                drOffsetHeading = respMsgObj.getJSONObject("LocationEstimates").getJSONObject("Offset").getJSONObject("Raw").optDouble("Heading");

                boolean motion = LocalCloud.getInstance().detectMotion();

                // The map decides which estimate drives the location dot
                if (mstMap != null) {
                    // LERaw and LESnapped take the backend estimate as a Cloud point. DRRaw takes
                    // the client raw estimate, and every other value, including the default, takes
                    // the client snapped estimate as a Device point.
                    switch (mstMap.locationDotSource) {
                        case LERaw:
                            relativeLocation = getMstPointFromDRJson(leDotEstimate.optJSONObject("Raw"), false);
                            break;
                        case LESnapped:
                            relativeLocation = getMstPointFromDRJson(leDotEstimate.optJSONObject("Snapped"), false);
                            break;
                        case DRRaw:
                            relativeLocation = getMstPointFromDRJson(drDotEstimate.optJSONObject("Raw"), true);
                            break;
                        default:
                            relativeLocation = getMstPointFromDRJson(drDotEstimate.optJSONObject("Snapped"), true);
                            break;
                    }
                }

                if (relativeLocation != null) {
                    relativeLocation.setHasMotion(motion);
                }
            }

            if (respMsgObj != null && respMsgObj.has("DRVersion")) {
                j.put("DRVersion", respMsgObj.getString("DRVersion"));
            }

            if (respMsgObj != null && respMsgObj.has("DrParams")) {
                j.put("DrParams", respMsgObj.getJSONObject("DrParams"));
            }

            if (respMsgObj != null && respMsgObj.has("LocEst")) {
                j.put("LocEst", respMsgObj.getJSONArray("LocEst"));
            }

            if (respMsgObj != null && respMsgObj.has("DRInternals")) {
                // Each field falls back to the word Empty when it is blank. getString throws when
                // a field is absent, which ends the merge.
                String hash = TextUtils.isEmpty(respMsgObj.getJSONObject("DRInternals").getString("Hash")) ? "Empty" : respMsgObj.getJSONObject("DRInternals").getString("Hash");
                String state = TextUtils.isEmpty(respMsgObj.getJSONObject("DRInternals").getString("State")) ? "Empty" : respMsgObj.getJSONObject("DRInternals").getString("State");
                String statelite = TextUtils.isEmpty(respMsgObj.getJSONObject("DRInternals").getString("StateLite")) ? "Empty" : respMsgObj.getJSONObject("DRInternals").getString("StateLite");

                JSONObject json = new JSONObject();

                // Which DRInternals go out: the first packet of a recording sends Hash and the
                // full State; the packet after a recording stops sends StateLite once; other
                // packets during a recording send StateLite. Outside a recording,
                // shouldSendDRInternalsAlways sends the full State.
                if (isFirstDRInternalData && isStartRfRecordingInitiated) {
                    isFirstDRInternalData = false;
                    try {
                        json.put("Hash", hash);
                        json.put("State", state);
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                    j.put("DRInternals", json);
                } else if (isRecordingCompleted) {
                    isRecordingCompleted = false;
                    try {
                        json.put("Hash", hash);
                        json.put("State", statelite);
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                    j.put("DRInternals", json);
                } else if (isStartRfRecordingInitiated) {
                    try {
                        json.put("Hash", hash);
                        json.put("State", statelite);
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                    j.put("DRInternals", json);
                    Log.d(TAG, j.getString("DRInternals"));
                }

                if (shouldSendDRInternalsAlways && !isStartRfRecordingInitiated) {
                    if (respMsgObj != null && respMsgObj.has("DRInternals")) {
                        try {
                            json.put("Hash", hash);
                            json.put("State", state);
                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                        }
                    }

                    j.put("DRInternals", json);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MistLog.e(TAG, "Exception in calculateDeadReckoningEstimatesAndAppendResults" + e.getMessage());
        }
        MistLog.v(tag, "called local cloud dr estimate function");
    }

    /**
     * Appends one line of JSON to a file under the /Mist/ directory on external storage, creating
     * the directory and the file when they are missing. Errors are logged and otherwise ignored.
     */
    private void saveFile(String fileName, JSONObject drResultJson) {
        String dir = "";
        try {
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mist/");
            if (!folder.exists()) {
                folder.mkdirs();
                dir = folder.getAbsolutePath();
            } else if (folder.exists()) {
                dir = folder.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.e(TAG, "error while creating folder");
            e.printStackTrace();
        }

        FileWriter writer = null;
        BufferedWriter bufferedWriter = null;

        try {
            File file = new File(dir + File.separator + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            // Appends one JSON line per call
            writer = new FileWriter(file.getAbsoluteFile(), true);
            bufferedWriter = new BufferedWriter(writer);
            bufferedWriter.write(drResultJson.toString());
            bufferedWriter.write("\n");

            bufferedWriter.close();
        } catch (Exception e) {
            Log.e(TAG, "file not found");
            e.printStackTrace();
        } finally {
            try {
                if (null != bufferedWriter) {
                    bufferedWriter.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException while saving file");
                e.printStackTrace();
            }

            try {
                if (null != writer) {
                    writer.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException while saving file");
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds at most one app correction to each packet. A lat/long wins over an XY pair, each is
     * consumed once, and without either the packet carries ModifiedEstimate_App at -1,-1.
     */
    private void getAppModifiedLocationToSend(JSONObject j) throws JSONException {
        try {
            lock.lock();
            if (appModifiedLocationLatLong != null) {
                JSONObject temp = new JSONObject();
                temp.put("Lat", appModifiedLocationLatLong.latitude);
                temp.put("Long", appModifiedLocationLatLong.longitude);
                j.put("ModifiedEstimateLatLong_App", temp);
                appModifiedLocationLatLong = null;
            } else if (didAppModifiedLocationXY) {
                JSONObject temp = new JSONObject();
                temp.put("X", appModifiedLocationX);
                temp.put("Y", appModifiedLocationY);
                j.put("ModifiedEstimate_App", temp);
                didAppModifiedLocationXY = false;
            } else {
                appModifiedLocationX = -1;
                appModifiedLocationY = -1;
                JSONObject temp = new JSONObject();
                temp.put("X", appModifiedLocationX);
                temp.put("Y", appModifiedLocationY);
                j.put("ModifiedEstimate_App", temp);
                didAppModifiedLocationXY = false;
            }
        } finally {
            lock.unlock();
        }
    }

    // Trims the list to at most 100 entries, dropping from the end
    private void onlyTopBeams(JSONArray beaconInfo) {
        // Example: 130 entries are cut to the first 100. Lists shorter than 100 skip the lock
        // entirely.
        if (beaconInfo.length() >= 100) {
            try {
                lock.lock();
                while (beaconInfo.length() > 100) {
                    if (DEBUG) {
                        MistLog.d(tag, String.format(Locale.US, "Dropping %s since beam limit reached", beaconInfo.get(beaconInfo.length() - 1)));
                    }

                    beaconInfo.remove(beaconInfo.length() - 1);
                }
            } catch (JSONException e) {
                if (ERROR) {
                    MistLog.e(tag, String.format(Locale.US, "JSONException %s in onlyTopBeacons", e.getMessage()));
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Replaces the Debug block that basicInformation added with one that also holds NoInternet,
     * the connection type and the battery level.
     */
    private void checkIfDebugInfoToSend(JSONObject j) throws JSONException {
        JSONObject debugInfo = new JSONObject();
        debugInfo.put("NoBeacon", noBeaconsHeard);
        debugInfo.put("MapChange", mapChangeCounter);
        debugInfo.put("LastX", lastX);
        debugInfo.put("LastY", lastY);
        debugInfo.put("NoInternet", noInternet);
        if (mapIdFromLEResult != null && mapIdFromLEResult.length() > 0) {
            debugInfo.put("MapID", mapIdFromLEResult);
        } else {
            debugInfo.put("MapID", "");
        }
        debugInfo.put("Connection", MistInfoCollector.getConnectionType(context));
        debugInfo.put("Battery", MistInfoCollector.getBatteryLevel(context));
        if (j != null) {
            j.put("Debug", debugInfo);
        }
    }

    /**
     * Builds the Device block. Name stays Anonymous until onClientInformation supplies one. MAC is
     * read from the client_mac preference and defaults to an empty string. If an exception
     * interrupts it, the partly filled object is returned.
     */
    private JSONObject basicDeviceInfo() {
        JSONObject deviceInformation = null;
        try {
            deviceInformation = new JSONObject();
            deviceInformation.put("UniqueID", mistUUID);

            if (clientName == null) {
                clientName = "Anonymous";
            }
            deviceInformation.put("Name", clientName);
            deviceInformation.put("Model", MistInfoCollector.getModelInfo());
            deviceInformation.put("OS", MistInfoCollector.getOSInfo());
            deviceInformation.put("Version", MistInfoCollector.getVersion());
            if (macAddr == null || macAddr.equals("")) {
                fetchMacAddress();
            }
            deviceInformation.put("MAC", sharedPref.getString("client_mac", ""));
        } catch (JSONException e) {
            if (ERROR) {
                MistLog.e(tag, "JSONException getting basic device information");
            }
        } catch (Exception e) {
            MistLog.e(tag, "Exception in basicDeviceInfo() : " + e.getMessage());
        }
        return deviceInformation;
    }

    /**
     * Prefers the stored client_mac and asks MistDeviceInfoManager only when that is empty. The
     * result goes into the static macAddr and is not written back to preferences.
     */
    private void fetchMacAddress() {
        macAddr = sharedPref.getString("client_mac", "");
        if (TextUtils.isEmpty(macAddr)) {
            macAddr = MistDeviceInfoManager.getClientMAC(context);
        }
    }

    protected static String getMacAddress() {
        return macAddr;
    }

    /**
     * Variant used for app-modified location messages. It returns a new header with the same
     * counters but a different TestID suffix, and without SiteID, MapId, OrgId or
     * InfoFromClientPresent. It formats currentDateTime, so preparePacketToSend must have run at
     * least once.
     */
    private JSONObject basicInformation(JSONObject deviceInformation) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("Topic", topic);
        j.put("HashKey", mistUUID);
        String date = df.format(currentDateTime);
        j.put("Date", date);
        j.put("TimeMs", currentTimeInMilliseconds);
        j.put("MistID", mistUUID);
        j.put("TestID", sdkName.concat("-beacon-restart-fix-mark-v2"));
        j.put("SDKVersion", sdkVersion);
        j.put("App", getAppName());
        j.put("AppVersion", getAppVersion());
        // Stores the AtomicLong itself. The value is fixed when the packet is turned into text,
        // which prepareData does right after the dead-reckoning merge.
        j.put("SeqNum", seqNum);
        j.put("WebsocketNum", webSocketCounter);
        j.put("TotalReqs", totalRequests);
        j.put("TotalRsps", totalResponses);
        System.out.println("Socket: TotalReqs: " + totalRequests + " TotalRsps: " + totalResponses + " ∆: " + (totalRequests-totalResponses));
        if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onLocationPacketStatsUpdated(totalRequests, totalResponses, date);
        }
        j.put("CompassOffset", compassOffset);
        j.put("UseOffset", useOffset);
        j.put("DDead", dDead);

        JSONObject debugInfo = new JSONObject();
        debugInfo.put("NoBeacon", noBeaconsHeard);
        debugInfo.put("MapChange", mapChangeCounter);
        debugInfo.put("LastX", lastX);
        debugInfo.put("LastY", lastY);
        if (mapIdFromLEResult != null && mapIdFromLEResult.length() > 0) {
            debugInfo.put("MapID", mapIdFromLEResult);
        } else {
            debugInfo.put("MapID", "");
        }
        j.put("Debug", debugInfo);

        j.put("Device", deviceInformation);
        return j;
    }

    /**
     * Fills j in place and also adds the org ID, and the site and map IDs once a map is loaded.
     */
    private void basicInformation(JSONObject j, JSONObject deviceInformation) throws JSONException {
        // Fills j in place; mstMap and currentDateTime have to be set up first by
        // preparePacketToSend and getMapDetailsFromCache.
        j.put("Topic", topic);
        j.put("HashKey", mistUUID);
        String date = df.format(currentDateTime);
        j.put("Date", date);
        j.put("TimeMs", currentTimeInMilliseconds);
        j.put("MistID", mistUUID);
        j.put("TestID", sdkName.concat("-production"));
        j.put("SDKVersion", sdkVersion);
        j.put("App", getAppName());
        j.put("AppVersion", getAppVersion());
        j.put("SeqNum", seqNum);
        j.put("WebsocketNum", webSocketCounter);
        j.put("TotalReqs", totalRequests);
        j.put("TotalRsps", totalResponses);
        System.out.println("Socket: TotalReqs: " + totalRequests + " TotalRsps: " + totalResponses + " ∆: " + (totalRequests-totalResponses));
        if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onLocationPacketStatsUpdated(totalRequests, totalResponses, date);
        }
        j.put("CompassOffset", compassOffset);
        j.put("UseOffset", useOffset);
        j.put("DDead", dDead);
        j.put("InfoFromClientPresent", true);
        if (mstMap != null) {
            j.put("SiteID", mstMap.getSiteId());
        }
        j.put("OrgId", getOrgId());
        if (mstMap != null) {
            j.put("MapId", mstMap.getMapId());
        }

        JSONObject debugInfo = new JSONObject();
        debugInfo.put("NoBeacon", noBeaconsHeard);
        debugInfo.put("MapChange", mapChangeCounter);
        debugInfo.put("LastX", lastX);
        debugInfo.put("LastY", lastY);
        if (mapIdFromLEResult != null && mapIdFromLEResult.length() > 0) {
            debugInfo.put("MapID", mapIdFromLEResult);
        } else {
            debugInfo.put("MapID", "");
        }
        j.put("Debug", debugInfo);

        j.put("Device", deviceInformation);
    }

    /**
     * In background this adds the remaining send count, e.g. a 1.0-minute window after 15 sends
     * gives RemSendCount 45.0. In foreground it resets the send counter so that the next
     * background window starts from zero.
     */
    private void backgroundInformation(JSONObject j) throws JSONException {
        if (appMode == AppMode.BACKGROUND) {
            JSONObject backgroundInfo = new JSONObject();
            backgroundInfo.put("RemSendCount", (sendDurationInBackgroundInMins * 60) - backgroundSendCounter);
            backgroundInfo.put("RestInfo", "");
            backgroundInfo.put("SendIntMins", sendDurationInBackgroundInMins);
            backgroundInfo.put("RestIntMins", restDurationInBackgroundInMins);
            j.put("Background", backgroundInfo);
        } else {
            if (backgroundSendCounter > 0) {
                backgroundSendCounter = 0;
            }
        }
    }


    /**
     * Takes the latest prepared packet and, if it is allowed to, sends it compressed on the topic
     * that matches currentSurveyType. The socket gets it only when queueOnly is false. In
     * background, a window limits sends to sendDurationInBackgroundInMins * 60 before switching to
     * Resting. seqNum advances and metrics and logs are attempted after each allowed attempt, even
     * when queueOnly held the packet back.
     */
    private void sendInformation(boolean shouldMessageBeSent, JSONObject deviceInformation)
    {
        JSONObject tempMessageObject = new JSONObject();
        try
        {
            synchronized (lock)
            {
                // After the swap this method owns tempMessageObject, and the next prepareData pass
                // fills the field again.
                tempMessageObject = messageObject;
                messageObject = new JSONObject();
            }
        } catch (ConcurrentModificationException exp)
        {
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
                    // Foreground always passes this gate. Background passes only while Sending and
                    // below the window's count. Example: 1.0 minute allows sends 1 to 60; the 61st
                    // call goes to the else-if and starts Resting.
                    if (appMode == AppMode.FOREGROUND ||
                            (backgroundState == BackgroundState.Sending && backgroundSendCounter < (sendDurationInBackgroundInMins * 60))
                            )
                    {
                        if (appMode == AppMode.BACKGROUND)
                        {
                            // The first background send of a window starts the timer that
                            // preparePacketToSend uses as a second cutoff.
                            if (++backgroundSendCounter == 1)
                            {
                                sendStart = System.currentTimeMillis();
                            }
                        }

                        if (tempMessageObject != null)
                        {
                            if (!queueOnly)
                            {
                                totalRequests++;
                                // Date is when the packet was built and DateSent is when it is
                                // handed to the socket. The build date is also passed to the
                                // producer with the sequence number and the connection counter.
                                String requestSentAt = tempMessageObject.optString("Date");
                                String requestGotSentAt = Utils.getDateString();
                                tempMessageObject.put("DateSent", requestGotSentAt);
                                context.getSharedPreferences("mist", Context.MODE_PRIVATE);

                                try
                                {
                                    // WIFI and ASSETS surveys identify the device by macAddr
                                    // instead of the generated id and drop the Beacon array.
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
                                // Counts only packets actually handed to the socket; the next
                                // reply resets it.
                                numMessageSentWithNoResponseCounter++;
                                requestCounter++;

                            }
                        }
                        noInternet = 0; // reset the no-internet counter
                    } else if (backgroundState == BackgroundState.Sending && backgroundSendCounter >= (sendDurationInBackgroundInMins * 60))
                    {
                        backgroundState = BackgroundState.Resting;
                        restStart = System.currentTimeMillis();
                        shouldStopAndDisconnect = true;
                    }


                    checkIfCorrectiveActionNeedsToBeTaken();

                    seqNum.incrementAndGet();
                    if (DEBUG) MistLog.d(tag, String.format(Locale.US, "Sending packet %s with seq number %d and websocket counter %d", tempMessageObject != null ? tempMessageObject.toString() : null, seqNum.get(), webSocketCounter));

                    sentCount++;
                    String message = new Date().toString();
                    sendMetrics(deviceInformation, message);
                    sendLogs(deviceInformation, message);
                }
            } else
            {
                // A dropped packet resets sentCount, which sendMethod checks to log that no packet
                // is flowing.
                if (WARN) MistLog.w(tag, String.format(Locale.US, "Dropping packet with seq num %d and websocket num %d", seqNum.get(), webSocketCounter));
                sentCount = 0;
            }

        }
        catch (ConcurrentModificationException e)
        {
            if (WARN) MistLog.w(tag, String.format(Locale.US, "Dropping the packet with seq number %d and websocket counter %d", seqNum.get(), webSocketCounter));
            sentCount = 0;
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
    /**
     * Asks LocalCloud which map the heard beacons belong to. If that id differs from the current
     * map, it either requests the maps of the known sites (while mapCache is empty) or loads the
     * new map from the cache and counts the change. Empty beacon lists and blank ids change
     * nothing.
     */
    private void changeMapIfRequired(JSONArray tempJson)
    {
        try
        {
            if(mistBeaconManager != null)
            {
                if(tempJson != null && tempJson.length() > 0)
                {
                    JSONObject finalJson = new JSONObject();
                    finalJson.put("Beacon", tempJson);
                    MistLog.w(tag, "H% : temp beacon is : " + tempJson.toString());
                   String mapId = LocalCloud.getInstance().getMapId(finalJson);
                    if (mapId != null && mapId.trim().length() != 0)
                    {
                        if (  /* Check if the same map needs to be loaded because of new event */
                              (mstMap == null) || !mapId.equals(mapIdFromLEResult) || (!mstMap.mapId.equals(mapId))) {
                            // While the cache is empty, only one maps query goes out and
                            // mapIdFromLEResult stays unchanged, so the same id keeps counting as
                            // new until the cache fills.
                            if (mapCache == null && siteIdArray != null) {
                                if (!isMapRequested) {
                                    isMapRequested = true;
                                    mistRestApiManager.sendMapsQuery(siteIdArray);
                                }
                            }

                            else {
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
    /**
     * Hands LocalCloud the cached maps of the current map's site, once per manager. A map without
     * site_id yields null and leaves the flag clear, so a later map can try again.
     */
    private void storeSiteMapListToLocalCloud()
    {
        try
        {
                JSONArray mapInfo = getListOfAllMapsBelongsToSameSite(mstMap.getSiteId());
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
    /**
     * Filters mapCache by site_id. Returns null for a null or empty site id, otherwise an array
     * that may be empty.
     */
    private JSONArray getListOfAllMapsBelongsToSameSite(String mapSiteId) throws JSONException
    {
        JSONArray mapListToStoreInLocalCloud = new JSONArray();

        if(mapSiteId == null || "".equals(mapSiteId))
        {
            return null;
        }
        for(int count = 0; count < mapCache.length(); count++)
        {
            JSONObject mapItem = mapCache.getJSONObject(count);
            String myMapSite = "site_id";
            if (mapItem.has(myMapSite) && mapItem.getString(myMapSite).equals(mapSiteId))
            {
                mapListToStoreInLocalCloud.put(mapItem);
            }

        }
        return mapListToStoreInLocalCloud;
    }
    /**
     * Adds survey extras to the packet: a Marker while the status is start, accuracy or stop (stop
     * is sent once, then becomes none), the walk comment while data collection is on, a Vbeacon
     * note once, and Notes for five packets of commenting mode. A JSON or null error drops the
     * remaining extras for that packet.
     */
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

            if (collectionStatus.equals("stop"))
            {
                markerEvent = getMarkerJSONObject();
                collectionStatus = "none";
            }
            if (isDataCollectionOn)
            {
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
            if (didSpotVbeacon && messageObject != null)
            {
                String vbeacon = "Vbeacon";
                messageObject.put(vbeacon, "Spotted a vbeacon at " + vbeaconSpotDate.toString());
                didSpotVbeacon = false;
                vbeaconSpotDate = null;
            }

            if (isCommentingModeOn && messageObject != null)
            {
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
    /**
     * Builds a marker from the stored marker fields. Motion is 1 only when both end coordinates
     * are set. With a recording id, the status becomes IN_PROGRESS for start and COMPLETED for
     * stop (which also arms isRecordingCompleted), and it is left out for accuracy.
     */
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
        // Clearing the dwell flags here keeps a dwell start or end from repeating in later
        // markers.
        SDP = false;
        StartDwell = "";
        EDP = false;
        EndDwell = "";

        String motion = "Motion";
        if (endX != -1 && endY != -1)
        {
            markerInfo.put(motion, 1);
            walkSecondsCounter = 0;
        } else
        {
            markerInfo.put(motion, 0);
        }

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
    /**
     * Sends the map origin in map units divided by ppm, rounded to three decimals. Example:
     * originX 1234 with ppm 40 gives 30.85. Skipped until a map with a positive ppm is loaded.
     */
    private void getMapDataToSend(JSONObject messageObject) throws JSONException
    {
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
    /**
     * Latency and counter values reach this class through didUpdateLatency and the request-count
     * callbacks; this method hands each new value to the next outgoing packet.
     */
    private void getLatencyDataToSend(JSONObject messageObject) throws JSONException
    {
        System.out.println("Socket: RTT: " + responseLatency + " CloudRTT: " + backendLatency );
        String latency = "Latency";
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
    /**
     * Runs only while sensor collection is on. It adds LinearAcc from the array
     * getLinearAcceleration just set (empty before the first packet time), then compass, averaged
     * pressure, gyroscope, quaternion, orientation, gravity, raw acceleration and magnetic field.
     * A NullPointerException in any step leaves the later fields out of the packet.
     */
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
                                // tryLock followed by lock simply takes the lock, blocking when
                                // another thread holds it; exactly one hold is released in
                                // finally.
                                if (!lock.tryLock())
                                    lock.lock();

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

    /**
     * Sends the heading samples that getMagneticHeading moved over. While the accuracy flag is
     * raised, it also shows the app a calibration hint and clears the flag.
     */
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
        if (tempCompass == null)
        {
            tempCompass = new JSONArray();
        }
        String compass = "Compass";
        messageObject.put(compass, tempCompass);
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


    // The sensor getters move the buffered samples into the outgoing message and reset the buffer.

    private void getGravity(JSONObject object) throws JSONException {
        try {
            this.lock.lock();
            JSONArray arrGravity = updatedGravity;
            updatedGravity = new JSONArray();

            if (arrGravity == null)
                arrGravity = new JSONArray();

            object.put("Gravity", arrGravity);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * The game rotation vector samples go out under the key Quaternion, each with X, Y, Z, W and
     * Time.
     */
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
            JSONArray uncalibratedGyroscope = new JSONArray();
            updatedUncalibratedGyroscope = uncalibratedGyroscope;

        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Averages the pressure readings buffered since the last packet. Example: 1012.0 and 1014.0
     * give 1013.0 mbar. An empty buffer gives 0.0 and still notifies listeners; the null buffer
     * before the first reading skips the notification.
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

            if (mstCentralManagerListener != null)
                mstCentralManagerListener.onPressureUpdated(meanMBaR, new Date());

            if (mstCentralManagerIndoorOnlyListener != null)
                mstCentralManagerIndoorOnlyListener.onPressureUpdated(meanMBaR, new Date());
        }
        object.put("MilliBars", shouldSendPressure ? avgMBaR : 0.0);//if shouldSendPressure = True then it will send avgMBaR else it will send 0.0

    }

    /**
     * Turns a y offset into a latitude around the map origin: y / 6378137 is scaled by 180/π and
     * subtracted, so a larger y lies further south, and the result is rounded to five decimals.
     * Example: origin 37.0 and y 111.32 give 36.999. Returns 0.0 without an origin.
     */
    private double convertedLatitude(double y) {
        if (this.getMapOrigin() != null) {
            return Math.round(1e5 * (this.getMapOrigin().latitude - (y / 6378137) * (180 / Math.PI))) / 1e5;
        } else {
            return 0.0;
        }
    }

    /**
     * Same scaling for x, divided by the cosine of the origin latitude. Example: origin latitude
     * 60 and x 111.32 give longitude plus 0.002. Returns 0.0 without an origin.
     */
    private double convertedLongitude(double x) {
        if (this.getMapOrigin() != null) {
            return Math.round(1e5 * (this.getMapOrigin().longitude + (x / 6378137) * (180 / Math.PI) / Math.cos(Math.toRadians(this.getMapOrigin().latitude)))) / 1e5;
        } else {
            return 0.0;
        }
    }


    /**
     * Handles one location reply. With text, it resets the no-reply counters, stores the reply in
     * LocalCloud, reads XFloat and YFloat when ReplyPath, MapName and both coordinates are
     * present, optionally smooths them, converts them to lat/long through the map origin and
     * notifies listeners with a SourceType based on latency. With null, it reports the OS location
     * instead.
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
                LocalCloud.getInstance().storeEpResponse(obj, responseLatency);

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
                    // getBoolean throws when Motion is missing. x, y and the last position are
                    // already set by then, so only the latency read after it is lost.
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
                responseString = "X " + (Math.round(x_coord * 1e2) / 1e2) + " Y " + (Math.round(y_coord * 1e2) / 1e2);
                if (DEBUG)
                    MistLog.d(tag, "Response "+responseString);

            }

            // Listeners receive the current map in a one-element array, or null when no map is
            // loaded.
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

            // A zero latitude or longitude counts as no location. Without a map origin both
            // conversions return 0.0, so the listener gets null.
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

            // The counter wraps back to 0 at 8.
            if (noResponseIdleTimeCounter == 8) {
                noResponseIdleTimeCounter = 0;
            }
        }
    }


    /**
     * Inverse of convertedLongitude: the degree difference east of the origin times the cosine of
     * the origin latitude, scaled by 6378137/(180/π) and rounded to a whole number. Example:
     * origin latitude 60 and a point 0.002 degrees east give 111. Returns 0.0 without an origin.
     */
    private double getXWithMapOrigin(LatLng mapOrigin, LatLng lngLng) {
        if (mapOrigin != null) {
            double x = (lngLng.longitude - mapOrigin.longitude) * Math.cos(Math.toRadians(mapOrigin.latitude));

            return Math.round((x) * 6378137 / (180 / Math.PI));
        } else {
            return 0.0;
        }
    }

    /**
     * Positive when the point lies south of the origin, matching convertedLatitude. Example: 0.001
     * degrees south gives 111.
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
     * Moving average over up to five values: the window fills to five, then each new value
     * replaces the oldest. Example: after 1, 2, 3, 4, 5, a 10 averages 2, 3, 4, 5 and 10 to 4.8.
     * averageY below works the same way on its own window.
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

    private void disableDebugLogging() {
        this.enableDebugLogging = false;

        final File logFile = new File(Environment.getExternalStorageDirectory() + "/logfile.log");
        if (logFile.exists())
            logFile.delete();

    }


    /**
     * Starts a logcat process that writes to logfile.log on external storage, replacing any
     * earlier file. The process handle is not kept.
     */
    protected void errorLogging() {
        try {
            File logFile = new File(Environment.getExternalStorageDirectory() + "/logfile.log");
            if (logFile.exists())
                logFile.delete();
            logFile.createNewFile();

            String cmd = "logcat -f " + logFile.getAbsolutePath();
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            if (ERROR)
                MistLog.e(tag, "IOException in error logging. " + e.getMessage());

        }
    }

    /**
     * mistRestApiManager is created in initiateManagers, so this and getClientInformation need
     * start() with location enabled.
     */
    public void saveClientInformation(String clientName) {
        mistRestApiManager.saveClientInformation(clientName);
    }

    public void getClientInformation() {
        mistRestApiManager.sendClientInformationQuery();
    }

    /**
     * On API 21 or later it starts everything: a fresh offline queue if old messages remain, the
     * producer and managers, the send and sendMarvis loops, the prepare loop, and the background
     * scheduler when the app starts in background with background work enabled. Below API 21 it
     * only reports an error. In both cases it initialises LocalCloud and fetches the MAC.
     */
    public synchronized void start() {
        /* Reinitialize the queue if it still holds messages */
        if (messageObjectBlockingQueue != null && messageObjectBlockingQueue.size() > 0)
            messageObjectBlockingQueue = new ArrayBlockingQueue<>(60);

        if (Build.VERSION.SDK_INT >= 21) {
            if (INFO)
                MistLog.i(tag, "OS version is at or higher than level 21. Mist Location will function as expected");
            isLastKnownLocationResponsePossible = false;
            isAppStarted = true;
            ressurectUpdates();

            if (locationEnabled) {
                startPrepareLocationDataTask();
            }
            // Only in this case is the scheduler created here; otherwise startBackground, reached
            // through setAppMode, creates it.
            if (appMode == AppMode.BACKGROUND && shouldWorkInBackground && backgroundScheduledExecutorService == null) {
                backgroundScheduledExecutorService = Executors.newScheduledThreadPool(4);
                backgroundScheduledFuture = backgroundScheduledExecutorService.scheduleAtFixedRate(backgroundRunnableTask, 0, 1, TimeUnit.MINUTES);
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

        try {
            LocalCloud.getInstance().initializeDR();
        } catch (Exception e) {
            Log.e(TAG, "LocalCloud  initializeDR() method call " + e.getMessage());
        }

        //Gets the MAC Address of the Device.
        fetchMacAddress();

    }

    /**
     * Shared by start, setAppMode, startBackground and the background task. It makes sure the
     * producer and managers exist and are started, clears the one-shot debug-logging flag, starts
     * the location send loop and, if missing, the sendMarvis loop. It holds lock, and the helpers
     * take it again on the same thread.
     */
    private void ressurectUpdates() {

        try {
            lock.lock();
            if (DEBUG)
                MistLog.d(tag, "ressurectUpdates()");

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

            // The metrics hub is created on the first pass only and kept afterwards.
            if (locationEnabled) {
                if (mistLoggingMetricsHub == null) {
                    mistLoggingMetricsHub = new MistLoggingMetricsHub();
                    shouldSendMetricsNow = mistLoggingMetricsHub.shouldSendMetricsNow;
                }
                isLocationCollectionOn = false;

                startServicesAndUpdate();
            }

            // The sendMarvis loop is created once; these null checks stop a later resurrect from
            // starting a second chain.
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


    /**
     * With marvisManager enabled and location disabled, it connects the socket itself, since no
     * send loop will, and starts marvisManager. With location enabled, it creates missing
     * managers, restarts an existing beacon manager with the current battery mode, starts it, and
     * passes it the collection flag and any vBLE list.
     */
    private synchronized void initiateManagers() {
        try {
            lock.lock();
            Log.d(TAG, "MarvisSDK: mstCentralManager.initiateManagers()");

            if (marvisEnabled) {
                if (checkInternetConnection()) {
                    if (!isConnected && !locationEnabled) {
                        reconnectConnection();
                        Log.d(TAG, "MarvisSDK: Attempting to connect on initiate Marvis Manager ");
                    }
                }
                if (marvisManager == null) {
                    marvisManager = MarvisManager.getInstance(context);
                    marvisManager.setMaxSavedResultsSizeInKB(maxSavedResultsSizeInKB);
                }
                if (marvisManager != null) {
                    marvisManager.start(marvisPassiveTestInterval, marvisActiveTestInterval, maxSavedResultsSizeInKB);
                }
                Log.d(TAG, "MarvisSDK: Marvis Manager initiated and Started (only if not yet)");
            }

            if (locationEnabled) {
                if (mistRestApiManager == null) {
                    mistRestApiManager = new MistRestApiManager(webSocketManagerProducer, MSTCentralManager.this);
                    mistRestApiManager.setRestListener();
                }
                if (mistBeaconManager == null) {
                    if (beaconSlidingWindow >= 1)
                        mistBeaconManager = new MistBeaconManager(MSTCentralManager.this, context, sdkName, sdkName, MSTCentralManager.this, getBatteryUsage(), beaconSlidingWindow, shouldSendRawRSSIs);
                    else
                        mistBeaconManager = new MistBeaconManager(MSTCentralManager.this, context, sdkName, sdkName, MSTCentralManager.this, getBatteryUsage());
                    mistBeaconManager.defaultAPHUUID = this.defaultAPHUUID;
                } else {
                    // An existing manager is stopped first so that its start picks up the new
                    // battery usage.
                    mistBeaconManager.stop();
                    mistBeaconManager.setBatteryUsage(getBatteryUsage());
                }
                mistBeaconManager.start();
                mistBeaconManager.isDataCollectionOn = isDataCollectionOn;
                if (this.vBLEList != null && this.vBLEList.size() > 0) {
                    mistBeaconManager.setVBLEList(this.vBLEList);
                }
                if (mistLocationManager == null) {
                    mistLocationManager = new MistLocationManager(MSTCentralManager.this, context, sdkName);
                }
                if (mistSensorManager == null) {
                    startMistSensorManager();
                }
                if (mistVirtualBeaconManager == null) {
                    mistVirtualBeaconManager = new MistVirtualBeaconManager(MSTCentralManager.this);
                }
                Log.d(TAG, "DebugLog: Location Managers initiated and Started");
            }

        } catch (Exception e) {
            if (ERROR)
                MistLog.e(tag, "Exception in  initiateManagers" + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Creates and starts the sensor manager only once; later rate changes go through
     * setSensorScanningRate.
     */
    private void startMistSensorManager() {
        if (mistSensorManager == null) {
            if (sensorScanningRate > 0) {
                mistSensorManager = new MistSensorManager(MSTCentralManager.this, context, sdkName, MSTCentralManager.this, sensorScanningRate);
            } else {
                mistSensorManager = new MistSensorManager(MSTCentralManager.this, context, sdkName, MSTCentralManager.this);
            }
            mistSensorManager.start();
        }
    }

    /**
     * Picks the websocket endpoint and topics from the environment prefix.
     */
    private void initWebSocket() {
        try {
            lock.lock();
            if (mistCommonManager == null)
                mistCommonManager = new MistCommonManager(MSTCentralManager.this);
            // Endpoints are chosen only for the first producer. Once a producer exists, later
            // environment changes are not applied.
            if (webSocketManagerProducer == null) {


                hostUri = "wss://ws-prod.example:443/ws";
                topic = "mobile-client-production";
                logTopic = "mobile-logs-production";

                // Each branch matches either the exact letter ignoring case or a string starting
                // with that capital letter, and G and g are told apart. Example: p matches P, but
                // pX matches nothing and keeps the production defaults set above.
                if (environment.equalsIgnoreCase("P") || environment.startsWith("P")) {
                    hostUri = "wss://ws-prod.example:443/ws";
                    topic = "mobile-client-production";
                    logTopic = "mobile-logs-production";
                    wifiTopic = "mobile-wifi-client-production";
                    assetsTopic = "mobile-asset-client-production";
                } else if (environment.equalsIgnoreCase("S") || environment.startsWith("S")) {
                    hostUri = "wss://ws-staging.example:443/ws";
                    topic = "mobile-client-staging";
                    logTopic = "mobile-logs-staging";
                    wifiTopic = "mobile-wifi-client-staging";
                    assetsTopic = "mobile-asset-client-staging";

                } else if (environment.equals("G") || environment.startsWith("G")) {
                    hostUri = "wss://ws-region-g.example/ws";
                    topic = "mobile-client-production";
                    logTopic = "mobile-logs-production";
                    wifiTopic = "mobile-wifi-client-production";
                    assetsTopic = "mobile-asset-client-production";
                }  else if (environment.equals("g") || environment.startsWith("g")) {
                    hostUri = "wss://ws-region-gs.example/ws";
                    topic = "mobile-client-staging";
                    logTopic = "mobile-logs-staging";
                    wifiTopic = "mobile-wifi-client-staging";
                    assetsTopic = "mobile-asset-client-staging";
                } else if (environment.equalsIgnoreCase("D") || environment.startsWith("D")) {
                    hostUri = "wss://ws-dev.example:443/ws";
                    topic = "mobile-client-dev";
                    logTopic = "mobile-logs-dev";

                } else if (environment.equalsIgnoreCase("K") || environment.startsWith("K")) {
                    hostUri = "wss://ws-region-k.example:443/ws";
                    topic = "mobile-client-kalam";
                    logTopic = "mobile-logs-kalam";

                } else if (environment.equalsIgnoreCase("E") || environment.startsWith("E")) {
                    hostUri = "wss://ws-region-e.example:443/ws";
                    topic = "mobile-client-eu";
                    logTopic = "mobile-logs-eu";
                    wifiTopic = "mobile-wifi-client-eu";
                    assetsTopic = "mobile-asset-client-eu";
                } else if (environment.equalsIgnoreCase("M") || environment.startsWith("M")) {
                    hostUri = "wss://ws-region-m.example:443/ws";
                    topic = "mobile-client-use1prod2";
                    logTopic = "mobile-logs-production";
                    wifiTopic = "mobile-wifi-client-use1prod2";
                    assetsTopic = "mobile-asset-client-use1prod2";

                } else if (environment.equalsIgnoreCase("C") || environment.startsWith("C")) {
                    hostUri = "wss://ws-region-c.example:443/ws";
                    topic = "mobile-client-nane1prod1";
                    logTopic = "mobile-logs-nane1prod1";
                    wifiTopic = "mobile-wifi-client-production";
                    assetsTopic = "mobile-asset-client-production";

                }
                // walkToolTopic needs an exact one-letter environment; longer strings leave it
                // unset.
                if (environment.equalsIgnoreCase("P")) {

                    walkToolTopic = "mobile-walk-about-production";

                }else if (environment.equalsIgnoreCase("S")) {

                    walkToolTopic = "mobile-walk-about-staging";

                }else if (environment.equals("G")) {
                    walkToolTopic = "mobile-walk-about-production";

                } else if (environment.equals("g")) {
                    walkToolTopic = "mobile-walk-about-staging";

                } else if (environment.equalsIgnoreCase("D")) {
                    walkToolTopic = "mobile-walk-about-dev";
                } else if (environment.equalsIgnoreCase("K")) {
                    walkToolTopic = "mobile-walk-about-kalam";

                } else if (environment.equalsIgnoreCase("E")) {
                    walkToolTopic = "mobile-walk-about-eu";

                } else if (environment.equalsIgnoreCase("M")) {
                    walkToolTopic = "mobile-walk-about-production";
                }else if (environment.equalsIgnoreCase("C")) {
                    walkToolTopic = "mobile-walk-about-nane1prod1";

                }
                webSocketManagerProducer = new MistNVWebSocketManager(context, MSTCentralManager.this, orgId, orgSecret, hostUri, mistCommonManager);
            }

        } catch (Exception e) {
            if (ERROR)
                MistLog.e(tag, "Exception in  initWebSocket" + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Start sending Marvis data to the cloud
     */
    private void startMarvisSendLoop() {
        try {
            lock.lock();

            if (sendMarvisMethodHandlerThread == null) {
                sendMarvisMethodHandlerThread = new HandlerThread("sendMarvisMethodHandlerThread");
                sendMarvisMethodHandlerThread.start();
            }

            if (sendMarvisMethodHandler == null) {
                sendMarvisMethodHandler = new Handler(sendMarvisMethodHandlerThread.getLooper());
            }

            // The first run waits a full marvisSendInterval, and the task then reposts itself.
            sendMarvisMethodHandler.postDelayed(sendMarvisMethodTask, marvisSendInterval);

        } catch (Exception e) {
            Log.e(TAG, "Starting Marvis Send loop failed.");
        } finally {
            lock.unlock();
        }

    }

    /**
     * Posts sendMethodTask for a first run 950 ms from now. terminateLocationUpdates and stop
     * remove pending posts.
     */
    private void startServicesAndUpdate() {
        try {
            lock.lock();
            if (sendMethodHandlerThread == null) {
                sendMethodHandlerThread = new HandlerThread("sendMethodHandlerThread");
                sendMethodHandlerThread.start();
            }

            if (sendMethodHandler == null) {
                sendMethodHandler = new Handler(sendMethodHandlerThread.getLooper());
            }

            sendMethodHandler.postDelayed(sendMethodTask, 950L);
        } catch (Exception e) {
            if (ERROR)
                MistLog.e(tag, "Exception in  startServicesAndUpdate" + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Uses the same first-letter scheme as initWebSocket but compares case-sensitively, so p gives
     * an empty topic here, as do D, K and any other letter. Throws on an empty environment string.
     */
    private String getMarvisTopic() {
        switch (Character.toString(environment.charAt(0))) {
            case "P":
            case "G":
                return "mobile-client-marvis-production";
            case "S":
            case "g":
                return "mobile-client-marvis-staging";
            case "C":
                return "mobile-client-marvis-nane1prod1";
            case "E":
                return "mobile-client-marvis-eu";
            case "M":
                return "mobile-client-marvis-use1prod2";
            default:
                return "";
        }
    }

    /**
     * Copies the sensor manager's current linear acceleration array into
     * updatedLinearAcceleration, replacing null with an empty array, for getSensorDataToSend to
     * put into the packet.
     */
    private void getLinearAcceleration() {
        try {

            if (mistSensorManager != null && mistSensorManager.isSensorCollectionOn() &&
                    currentDateTime != null) {

                if (mistSensorManager != null) {
                    try {
                        lock.lock();
                        updatedLinearAcceleration = mistSensorManager.getSensorInformation();
                        if (updatedLinearAcceleration == null)
                            updatedLinearAcceleration = new JSONArray();
                    } finally {
                        lock.unlock();
                    }
                }
            }
        } catch (NullPointerException ex) {
            if (ERROR)
                MistLog.e(tag, "NPE error while getting sensor data to send " + ex.getMessage());
        }
    }

    /**
     * Moves all heading samples collected since the last packet into updatedMagneticHeading and
     * starts a new buffer, so every sample is sent once.
     */
    private void getMagneticHeading() {
        try {
            lock.lock();
            updatedMagneticHeading = new JSONArray();
            updatedMagneticHeading = updatedHeading;
            updatedHeading = new JSONArray();
            if (updatedMagneticHeading == null)
                updatedMagneticHeading = new JSONArray();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Prepare data for sending
     */
    private void prepareData() {
        try {
            Log.v(TAG, "prepareData START");


            JSONArray tempBeaconInfo = null;

            if (mistBeaconManager != null) {
                // Listeners see the same beacon array that goes into the packet, and it may be
                // null.
                tempBeaconInfo = mistBeaconManager.getBeaconInformation();
                if (mstCentralManagerIndoorOnlyListener != null) {
                    mstCentralManagerIndoorOnlyListener.onBeaconDetected(tempBeaconInfo, new Date());
                }
                if (mstCentralManagerListener != null) {
                    mstCentralManagerListener.onBeaconDetected(tempBeaconInfo, new Date());
                }
            }
            Log.v(TAG, "prepareData tempBeaconInfo ");

            // The packet is built before the map check, so a map switch shows up from the next
            // packet on. Dead reckoning then runs on the finished packet.
            JSONObject messageObject = preparePacketToSend(tempBeaconInfo);
            Log.v(TAG, "prepareData preparePacketToSend ");

            changeMapIfRequired(tempBeaconInfo);
            Log.v(TAG, "prepareData changeMapIfRequired ");

            calculateDeadReckoningEstimatesAndAppendResults(messageObject);
            Log.v(TAG, "prepareData calculateDeadReckoningEstimates ");

            publishCurrentDeadReckoningEstimates();
            Log.v(TAG, "prepareData END");

            // Two separate copies are made: one for the offline queue and one for the send loop.
            // Edits the send loop makes, such as DateSent or the topic, therefore do not change
            // the queued copy.
            addToNoInternetCache(new MessageObject(new JSONObject(messageObject.toString()), messageObject.optString("Date")));
            this.messageObject = new JSONObject(messageObject.toString());

        } catch (Exception e)
        {
            Log.e(TAG, "Exception in prepareData" + e.getMessage());
        }
    }

    /**
     * Null when the org id is 20 characters or shorter once the dashes are removed.
     */
    String getOrgNamespace() {
        return orgNamespace;
    }

    /**
     * sendMarvis data to Mist cloud
     */
    private void sendMarvis() {
        // Fetched on each cycle, replacing any previous result that was neither sent nor saved.
        marvisData = marvisManager.getMarvisData();

        if (checkInternetConnection()) {
            try {
                Log.d(TAG, "MarvisSDK: checkInternetConnection true (date: "+Utils.getDateString()+" )");
                if (marvisData != null) {
                    // Sends when connected. Otherwise it asks reconnectConnection for a connection
                    // and sends only if isConnected is already true afterwards; if not, it saves
                    // the result through marvisManager.
                    if (isConnected) {
                        Log.d(TAG, "MarvisSDK: isConnected true ");
                        sendMarvisData();
                    } else {
                        reconnectConnection();
                        Log.d(TAG, "MarvisSDK: Attempting to reconnect ");
                        if (isConnected)
                            sendMarvisData();
                        else {
                            Log.d(TAG, "MarvisSDK: Saving Marvis Data (Has internet connection but no connection to Mist)");
                            // The result is set to null only when the save succeeds.
                            if (marvisManager.saveResults(marvisData.toString()))
                                marvisData=null;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception in sendMarvis stacktrace is " + e.getStackTrace());
            }
        } else {
            if (marvisData != null) {
                marvisData.toString();
                Log.d(TAG, "MarvisSDK: Saving Marvis Data (No internet connection)");
                if (marvisManager.saveResults(marvisData.toString()))
                    marvisData=null;
            }

            isConnectionToWebSocketInitated = false;
            Log.d(tag, "MarvisSDK: Connection to websocket is " + (isConnected ? "Up" : "Down"));

            if (lastInternetDown == null) {
                lastInternetDown = new Date();
            }

            if (mstCentralManagerDebugListener != null) {
                // The milliseconds are divided by 1000 as a long before widening, so the report is
                // in whole seconds: 2,900 ms reports 2.0.
                double d1 = (new Date().getTime() - lastInternetDown.getTime()) / 1000;
                mstCentralManagerDebugListener.onNoInternetCountUpdated(d1);
            }
        }
    }

    /**
     * Wraps the result with the topic, the device id and any saved past results. It uses the
     * current seqNum without advancing it. Saved results are deleted once sendCompressedData
     * returns without an exception.
     */
    private void sendMarvisData() {
        try {
            JSONObject marvisDataObject = new JSONObject();
            marvisDataObject.put("Topic",getMarvisTopic());
            marvisDataObject.put("HashKey", getMistUUID());
            marvisDataObject.put("Type", "Device, OS and Wifi+cellular connection information");
            marvisDataObject.put("Result", marvisData);

            // Results saved locally while there was no connection
            JSONObject pastResults = marvisManager.getSavedResults();

            if (pastResults != null)
                marvisDataObject.put("PastResults", pastResults);

            marvisDataObject.put("MarvisDataTimestamp", Utils.getDateString());

            String strJSON = marvisDataObject.toString();
            Log.d(TAG, "MarvisSDK: SEND Marvis Data");
            Log.d(TAG, "MarvisSDK: Sending JSON: " + strJSON);

            webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(marvisDataObject), seqNum.get(), webSocketCounter, Utils.getDateString());
            marvisData = null;
            if (pastResults != null) {
                marvisManager.deleteSavedResults();
            }
        } catch(Exception e){
            Log.e(TAG, "Exception in sendMarvis stacktrace is " + e.getStackTrace());
        }
    }


    /**
     * One send-loop cycle. Online and connected: it records how long the network was down, queries
     * sites when site-search beacons are heard, runs first-time startup, then sends the latest
     * packet if none is in progress and at least 850 ms have passed. Online but not connected: it
     * starts a reconnect. Offline: it marks when the network went down and reports the seconds so
     * far.
     */
    private void sendMethod() {
        if(getEnabledPacketLogging()){
            Utils.saveLogInFile("packet_timestamp.txt",Utils.getDateString() + "\tsendMethod Entry","WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
        }
        Log.v(TAG,"sendMethod");

        if (checkInternetConnection())
        {

            if(getEnabledPacketLogging()){
                Utils.saveLogInFile("packet_timestamp.txt",Utils.getDateString() + "\tsendMethod checkInternetConnection true","WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
            }
            if (isConnected)
            {
                if(getEnabledPacketLogging()){
                    Utils.saveLogInFile("packet_timestamp.txt",Utils.getDateString() + "\tsendMethod isConnected true","WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
                }
                MistLog.i(tag,"Attempting to send packet..  ");
                if (lastInternetDown!=null) // internet was down before
                {
                    noInternet = (new Date().getTime() - lastInternetDown.getTime())/1000;
                    MistLog.i(tag,"No internet for "+ noInternet);
                    lastInternetDown = null;
                }

                // A sites query is sent on every connected cycle in which site-search beacons are
                // present.
                SiteSearchRequest siteSearchRequest = mistBeaconManager.getAllBeaconForSiteSearch();
                if (siteSearchRequest!= null && !siteSearchRequest.getEddystoneUids().isEmpty())
                {
                    mistRestApiManager.sendSitesSearchQuery( (mistBeaconManager.getAllBeaconForSiteSearch()) );
                    if (INFO)
                        MistLog.i(tag, "Downloading sites");
                    if (mstCentralManagerListener!=null)
                    {
                        mstCentralManagerListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    }
                    if (mstCentralManagerIndoorOnlyListener!=null)
                    {
                        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    }
                }

                if (isFirstTime) // on the first time start the location and sensor managers and query client information
                {
                    if (INFO)
                        MistLog.i("Mist Info", "Starting Mist beacon");

                    if (null != mistLocationManager) {
                        mistLocationManager.start();
                        isLocationCollectionOn = true;
                    } else {
                        // When no location manager exists, it is only created here;
                        // isLocationCollectionOn stays false, so stopAllLocationManagers will not
                        // stop it.
                        mistLocationManager = new MistLocationManager(this, context.getApplicationContext(),sdkName);
                    }

                    startMistSensorManager();


                    mistRestApiManager.sendClientInformationQuery();
                    isFirstTime = false;
                }
                // Every 28800 cycles this branch logs a site download and resets the counter, and
                // that cycle sends nothing.
                if (counterSinceLastRestRequest>= 28800)
                {
                    if (INFO)
                        MistLog.i(tag,"Downloading sites");
                    if (mstCentralManagerListener!=null)
                    {
                        mstCentralManagerListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    }
                    if (mstCentralManagerIndoorOnlyListener!=null)
                    {
                        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    }
                    counterSinceLastRestRequest = 0;


                } else {
                    counterSinceLastRestRequest += 1;
                    // send the packet only if at least 850 ms passed since the last one
                    if (!isSending) {
                        // The 850 ms threshold is below the 950 ms loop period, so a cycle that
                        // runs slightly early still sends. Example: runs at 0 ms and 930 ms both
                        // send; a call at 800 ms would not.
                        if (timeSent ==-1 || (System.currentTimeMillis() - timeSent)>= 850){
                            timeSent = System.currentTimeMillis();

                            if(collectionStatus.equals("start")){
                                collectionCounter++;
                            }
                            send(shouldSend);
                        }
                    }
                }
                if (sentCount == 0)
                {
                    if (WARN)
                        MistLog.w("Websocket","No Packet");

                }
            }
            else
            {
                reconnectConnection();
                if(getEnabledPacketLogging()){
                    Utils.saveLogInFile("packet_timestamp.txt",Utils.getDateString() + "\tsendMethod isConnected false","WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
                }

                MistLog.i(tag,"Attempting to reconnect ");
                if (INFO)
                    MistLog.i("Mist Info","Internet Connection is back");

            }

            if(null != this.mstCentralManagerDebugListener) {
                this.mstCentralManagerDebugListener.onNoInternetCountUpdated(0);
            }
        }
        else
        {
            if(getEnabledPacketLogging()){
                Utils.saveLogInFile("packet_timestamp.txt",Utils.getDateString() + "\tsendMethod checkInternetConnection false","WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
            }
            // no internet
            MistLog.i(tag,"No internet");
            isConnectionToWebSocketInitated = false; // in case we were trying to connect to websocket
            if (DEBUG)
                MistLog.d(tag,"Connection to websocket is "+(isConnected?"Up":"Down"));
            if (WARN)
                MistLog.w(tag,"No Internet Connection");

            if (lastInternetDown == null)
                lastInternetDown = new Date();
            if(this.mstCentralManagerDebugListener != null) {
                double timeElapsed = (new Date().getTime() - lastInternetDown.getTime()) / 1000;
                this.mstCentralManagerDebugListener.onNoInternetCountUpdated(timeElapsed);
            }
        }
    }

    /**
     * Publishes relativeLocation after every prepare cycle, even when it is null or unchanged,
     * together with the current map in a one-element array that may hold null.
     */
    private void publishCurrentDeadReckoningEstimates() {
        if (mstCentralManagerListener != null)
        {
            mstCentralManagerListener.onRelativeLocationUpdated(relativeLocation, new MSTMap[]{mstMap}, new Date());
        }
        if (mstCentralManagerIndoorOnlyListener != null)
        {
            mstCentralManagerIndoorOnlyListener.onRelativeLocationUpdated(relativeLocation, new MSTMap[]{mstMap}, new Date());
        }
        if (mistLocationAdvanceListener != null && drDotEstimate != null && leDotEstimate != null) {
            // The advance listener is called only once drDotEstimate and leDotEstimate are set. A
            // missing "Raw" or "Snapped" entry is passed on as null and ends up as a point at 0,0.
            JSONObject drDeviceRaw = drDotEstimate.optJSONObject("Raw");
            JSONObject drSnapped = drDotEstimate.optJSONObject("Snapped");
            JSONObject leDeviceRaw = leDotEstimate.optJSONObject("Raw");
            JSONObject leDeviceSnapped = leDotEstimate.optJSONObject("Snapped");
            mistLocationAdvanceListener.onDRRelativeLocationUpdated(drDotEstimate, mstMap, new Date());
            mistLocationAdvanceListener.onDRRawLocationUpdated(getMstPointFromDRJson(drDeviceRaw, true), mstMap, new Date());
            mistLocationAdvanceListener.onDRSnappedLocationUpdated(getMstPointFromDRJson(drSnapped, true), mstMap, new Date());
            mistLocationAdvanceListener.onLERawLocationUpdated(getMstPointFromDRJson(leDeviceRaw, false), mstMap, new Date());
            mistLocationAdvanceListener.onLESnappedLocationUpdated(getMstPointFromDRJson(leDeviceSnapped, false), mstMap, new Date());
        }
    }

    /**
     * Reads X, Y, Speed and Heading as text and parses them, so numbers stored as strings also
     * work. The heading is turned by 90 degrees: 300 becomes 30. When a field is missing or
     * unparsable, a plain point is returned with whichever of X and Y were parsed, 0 otherwise. A
     * null input gives 0,0.
     */
    private MSTPoint getMstPointFromDRJson(JSONObject curDot, boolean isDRDeviceLocation) {
        MSTPointType mstPointType = MSTPointType.Cloud;
        double x = 0;
        double y = 0;
        if(isDRDeviceLocation){
            mstPointType = MSTPointType.Device;
        }
        try {
            x = Double.parseDouble(curDot.optString("X"));
            y = Double.parseDouble(curDot.optString("Y"));
            double speed = Double.parseDouble(curDot.optString("Speed"));
            double orientationForMstPoint = Double.parseDouble(curDot.optString("Heading"));
            // shift the heading by 90 degrees, kept within 0..360
            double headingUpdated = orientationForMstPoint + 90 ;
            headingUpdated = headingUpdated % 360;
            return new MSTPoint(x, y, mstPointType, headingUpdated ,speed);
        } catch (Exception e) {
            Log.e(TAG, "Exception while creating MSTPpoint From DR object with message:"+e.getMessage());

            return new MSTPoint(x, y);
        }
    }


    /**
     * Connects to the web socket when there is internet and no connection is up or being started.
     */
    private synchronized void reconnectConnection()
    {
        Log.d(TAG,"MarvisSDK: "+"WebSocket reconnectConnection()" +
                "  isInternetConnection: "+ this.isInternetConnection +
                " | isConnectionToWebSocketInitated: "+ isConnectionToWebSocketInitated +
                " | isConnected: "+this.isConnected+" ");

        // Three cases: start a new attempt; within 1000 ms of the last attempt, just wait;
        // otherwise (offline, already connected, or an attempt older than a second) clear the flag
        // so a later cycle can try again. Example: attempt at t=0, call at t=0.5 s waits, call at
        // t=1.2 s without a connection clears the flag, and the following call retries.
        if(this.isInternetConnection && !isConnectionToWebSocketInitated && !isConnected){

            webSocketManagerProducer.connectToMist();
            Log.d(TAG,"MarvisSDK: WebSocket reconnectConnection connectToMist");
            connectionInitiationTime = System.currentTimeMillis();
            isConnectionToWebSocketInitated = true;

            if (INFO)
                MistLog.i(tag,"Attempting to reconnect to websocket if possible");
            if (mstCentralManagerListener!=null)
            {
                mstCentralManagerListener.receivedLogMessageForCode("Attempting to reconnect to websocket if possible", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnecting);
            }
            if (mstCentralManagerIndoorOnlyListener!=null)
            {
                mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Connecting to web-socket", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnecting);
            }

            isAppStarted = false;

        } else if (this.isInternetConnection && isConnectionToWebSocketInitated && (System.currentTimeMillis() - connectionInitiationTime) <= 1000) { // connection attempt started within the last second
            if(INFO)
                MistLog.i("Mist Info","Reconnection to websocket initiated already");

        } else {
            isConnectionToWebSocketInitated = false;
        }
    }



    /**
     *  Terminate all the location collection in the system
     *  Called by stop(), or if the app is going to background
     */
    private synchronized void terminateLocationUpdates (){
        // Cancels the send loop's pending post and clears the map id. The socket is closed only
        // when marvisManager is off and location is on, since sendMarvisData sends through the
        // same producer.
        try {
            lock.lock();
            Log.d(TAG,"MarvisSDK: terminateLocationUpdates()");
            if (VERBOSE)
                MistLog.v(sdkName, "Mist Manager Stop");

            mapIdFromLEResult = null;
            if(sendMethodHandler != null){
                sendMethodHandler.removeCallbacks(sendMethodTask);
            }

            isAppStarted = false;

            if(!marvisEnabled && locationEnabled){
                Log.d(TAG,"MarvisSDK: Disconnect WebSocket");
                if (this.webSocketManagerProducer != null)
                    this.webSocketManagerProducer.disconnect();
            }
        }catch (Exception e){
            if(ERROR)
                MistLog.e(sdkName, "Exception while terminateLocationUpdates");
        }finally {
            lock.unlock();
        }
    }

    /**
     *  Stop All locationManagers
     *  Called by stop() or if the app is going to background
     */
    private synchronized void stopAllLocationManagers (){

        // Stops and drops the beacon and sensor managers, and the location manager only if it was
        // started. The next initiateManagers call rebuilds them.
        try{
            lock.lock();
            Log.d(TAG,"MarvisSDK: mstCentralManager.stopAllLocationManagers()");

            if(mistLocationManager != null && isLocationCollectionOn){
                isLocationCollectionOn = false;
                mistLocationManager.stop();
                mistLocationManager = null;
            }
            if(null != mistBeaconManager){
                mistBeaconManager.stop();
                mistBeaconManager.destroy();
                mistBeaconManager = null;
            }
            if(null != mistSensorManager){
                mistSensorManager.stop();
                mistSensorManager.destroy();
                mistSensorManager = null;
            }
        }catch (Exception e){
            if(ERROR)
                MistLog.e(sdkName, "Exception while stopAllLocationManagers");
        }finally {
            lock.unlock();
        }
    }

    /**
     *  Used for Stop Location Collection while going in background
     */
    private synchronized void stopLocationForBackground(){
        // Used when background work is off or a background send window ends; the sendMarvis loop
        // keeps running.
        try{
            lock.lock();
            if (locationEnabled){
                stopAllLocationManagers();
                terminateLocationUpdates();
            }
        }catch (Exception e){
            if(ERROR)
                MistLog.e(tag,"Exception in  stopLocationForBackground"+ e.getMessage());
        }finally {
            lock.unlock();
        }
    }

    /**
     *  Stops location collection, the send handlers and the Marvis manager.
     */
    public synchronized void stop(){
        try{
            lock.lock();
            Log.d(TAG,"DebugLog: MSTCentralManager.stop()");
            // Location managers and the send loop post are stopped first, then the prepare loop
            // and the background scheduler, before the filter data is cleared.
            stopAllLocationManagers();
            terminateLocationUpdates();
            stopPrepareLocationDataTask();
            stopBackground();
            MistFilterManager.clearData();

            if(locationEnabled){
                if (sendMethodHandler!=null) {
                    sendMethodHandler.removeCallbacks(sendMethodTask);
                    sendMethodHandler =null;
                }
                if (sendMethodHandlerThread!=null) {
                    sendMethodHandlerThread.quitSafely();
                    sendMethodHandlerThread = null;
                }
                // Map state is cleared, so after the next start the maps are requested again once
                // beacons map to a site.
                mapCache = null;
                mapIDCache =null;
                mapIdFromLEResult = null;
                mapChangeCounter = 0;
            }

            if(marvisEnabled){

                if (sendMarvisMethodHandler!=null) {
                    sendMarvisMethodHandler.removeCallbacks(sendMethodTask);
                    sendMarvisMethodHandler =null;
                }
                if (sendMarvisMethodHandlerThread!=null) {

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        sendMarvisMethodHandlerThread.quitSafely();
                    }
                    sendMarvisMethodHandlerThread = null;
                }
                if(null != marvisManager){
                    marvisManager.stop();
                }
            }


        }catch (Exception e){
            if(ERROR)
                MistLog.e(tag,"Exception in  stop"+ e.getMessage());
        }finally {
            lock.unlock();
        }
    }


    /*
     * Checks the network state; after 3 seconds without internet an open web socket is disconnected.
     */
    public boolean checkInternetConnection() {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo():null;


        // Connecting counts as online. Being offline for 3000 ms or more while connected
        // disconnects the socket. lastInternetDown is cleared by sendMethod once connected again,
        // not here.
        isInternetConnection = (info != null && info.isConnectedOrConnecting());

        if (!isInternetConnection) {
            if (this.lastInternetDown == null) {
                this.lastInternetDown = new Date();
            }
            if (System.currentTimeMillis() - this.lastInternetDown.getTime() >= 3000 && this.isConnected ) {
                this.webSocketManagerProducer.disconnect();
                Log.d(TAG,"DebugLog: WebSocket Disconnected");
                this.isConnected = false;
                if(getEnabledPacketLogging()){
                    Utils.saveLogInFile("packet_timestamp.txt",Utils.getDateString() + "\tcheckInternetConnection reached internet tolerance","WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
                }
            }
        }
        Log.v(TAG,"isInternetConnection:"+isInternetConnection);
        return isInternetConnection;
    }


  //-----------------------------------------------------------------------------------------------
  //                                 -- NVWEBSOCKET INTERFACE --
  //-----------------------------------------------------------------------------------------------

  /**
   * function to perform onConnect event
   *
   * @param websocket NVWebSocket client
   */
  @Override
  public void onConnected(MistNVWebSocketClient websocket) {
    // On connect it replays the offline queue oldest first, each packet marked isRetry and sent
    // with its original TimeMs, while queueOnly holds back the regular loop. It then opens the
    // gate, starts a fresh background send window when in background, resets the no-reply count,
    // sequence numbers and empty-beacon rounds, and increments the connection counter.
    Log.v(TAG, "WebSocket onConnected");

    if (getEnabledPacketLogging()) {
      Utils.saveLogInFile(
          "packet_timestamp.txt",
          Utils.getDateString()
          + "\tWebsocket onConnected"
          , "WebSocket Client Timestamp"
          + "\t Message|MessageObject Timestamp"
          + "\t Seq Number");
    }

    isConnectionUnderway = false;
    if (DEBUG)
      MistLog.d(tag, "Connected to " + "Mist Systems");
    System.out.println("SDK To Mist Cloud Connection Check: Connected");

    if (mstCentralManagerListener != null) {
      mstCentralManagerListener.receivedLogMessageForCode("Connected",
          MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnected);
    }

    if(mstCentralManagerIndoorOnlyListener != null) {
      mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Connected",
          MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnected);
    }

    isConnected = true;
    Log.d(TAG, "DebugLog: WebSocket onConnected");
    if (messageObjectBlockingQueue != null && messageObjectBlockingQueue.size() > 0) {
      queueOnly = true;
      while (messageObjectBlockingQueue.size() > 0) {
        JSONObject dataFromNoInternet = addFlagToRequestsInCache(popFromNoInternetCache());

        if (dataFromNoInternet != null) {
          long messageTimestampMs = 0;
          try {
            messageTimestampMs = dataFromNoInternet.getLong("TimeMs");
          } catch (JSONException e) {
            if (ERROR)
              MistLog.e(tag, "JSON Exception " + e.getMessage());
          }
          String date = Utils.getDateString();
          try {
            dataFromNoInternet.put("DateSent", date);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          webSocketManagerProducer.sendCompressedData(
              MistCompression.getCompressedStream(dataFromNoInternet),
              seqNum.get(), webSocketCounter,
              true, messageTimestampMs, dataFromNoInternet.optString("Date"));
          // Replayed packets take sequence numbers from the running counter, which is reset to 1
          // further below.
          seqNum.incrementAndGet();
        }
      }
      // queueOnly starts true and returns to true on every disconnect or error, so nothing from
      // the send loop reaches the socket until this point. sendInformation counts totalRequests
      // only while it is false.
      queueOnly = false;
      if (messageObjectBlockingQueue == null) {
        messageObjectBlockingQueue = new ArrayBlockingQueue<>(60);
      }
    } else
      queueOnly = false;

    if (appMode == AppMode.BACKGROUND) {
      backgroundState = BackgroundState.Sending;
      backgroundSendCounter = 0;
      sendStart = 0;
    }

    numMessageSentWithNoResponseCounter = 0;
    seqNum = new AtomicLong(1);
    noBeaconsHeard = 0;
    webSocketCounter++;
    // Only the first connection reruns the first-time startup in sendMethod; after any disconnect
    // isReconnect stays true.
    isFirstTime = !isReconnect;
    isConnectionToWebSocketInitated = false;
  }

  /**
   * function to perform onDisconnect event
   *
   * @param websocket    NVWebSocket client
   * @param closeCode    code of the manner in which the server/client was disconnected
   * @param closeMessage Message specifying possible reason for disconnection
   */
  @Override
  public void onDisconnected(MistNVWebSocketClient websocket, int closeCode, String closeMessage) {
    // Closes the producer side, marks the socket disconnected and holds sending in queue-only mode
    // until onConnected. While online, the next send-loop cycle asks for a reconnect.
    Log.e(TAG, "WebSocket  onDisconnected " + closeCode + " :" + closeMessage);
    if (webSocketManagerProducer != null) {
      webSocketManagerProducer.disconnect();
      Log.d(TAG, "DebugLog: onDisconnected() WebSocket Disconnected");
    }
    isConnected = false;
    isConnectionToWebSocketInitated = false;
    if (getEnabledPacketLogging()) {
      Utils.saveLogInFile(
          "packet_timestamp.txt",
          Utils.getDateString()
          + "\tWebsocket onDisconnected " + closeMessage,
          "WebSocket Client Timestamp"
          + "\t Message|MessageObject Timestamp"
          + "\t Seq Number");
    }

    isConnectionUnderway = false;
    queueOnly = true;

    if (DEBUG)
      MistLog.d(tag, "Disconnected from " + "Mist Systems" + " " + closeMessage
          + " Code" + closeCode);
    switch (closeCode) {
      case 999:
        // Websocket ping failed
        if (ERROR)
          MistLog.e(tag, "Ping to the websocket failed");
        break;
      case 998:
        // Websocket ping failed, reported as a health check failure
        if (ERROR)
          MistLog.e("Mist Health Check", "Ping to the websocket failed");
        break;
      default:
        if (WARN)
          MistLog.w(tag, "Disconnected from " + "Mist Systems" + " " + closeMessage
              + " Code" + closeCode);
    }

    isReconnect = true;

    MistLog.i(tag, "Disconnected from Mist cloud");
    if (mstCentralManagerListener != null) {
      mstCentralManagerListener.receivedLogMessageForCode("Disconnected",
          MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDisconnected);
    }

    if(mstCentralManagerIndoorOnlyListener != null) {
      mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Disconnected",
          MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDisconnected);
    }
  }

  /**
   * function to perform onError event
   *
   * @param exception a generic error
   */

  @Override
  public void onError(Exception exception) {
    // Same state reset as a disconnect, but the producer is not closed and isReconnect is not set.
    Log.e(TAG, "WebSocket  onError");
    isConnected = false;
    isConnectionToWebSocketInitated = false;
    if (getEnabledPacketLogging()) {
      Utils.saveLogInFile(
          "packet_timestamp.txt",
          Utils.getDateString()
          + "\tWebsocket onError " + exception.getMessage(),
          "WebSocket Client Timestamp"
          + "\t Message|MessageObject Timestamp"
          + "\t Seq Number");
    }
    queueOnly = true;
    isConnectionUnderway = false;
    String stackTrace = MistExceptionUtils.exceptionStackTraceToString(exception);
    MistLog.d(tag, "onError: stacktrace = '" + stackTrace + "'");
    exception.printStackTrace();
  }

  /**
   * function to perform onMessage event
   *
   * @param websocket NVWebSocket client
   * @param text      the text message received as part of event
   */
  @Override
  public void onMessage(MistNVWebSocketClient websocket, String text) {
    if (VERBOSE)
      MistLog.v(tag, "Received: " + text);
  }

  /**
   * Handles a location response received over the websocket.
   *
   * @param client  NVWebSocket client
   * @param message the text message received as part of event
   */
  @Override
  public void onLocationResponse(MistNVWebSocketClient client, String message, int sequenceNum) {
    // Stores replies carrying ReplyPath, with their sequence number and arrival time, in the
    // common manager; negative sequence numbers are not stored. The debug listener gets the Empty
    // flag, and a reply without it only prints a stack trace.
    Log.v(TAG, "WebSocket  onLocationResponse");
    if (message.contains("ReplyPath")) {
      if (sequenceNum > -1) {
        if (mistCommonManager != null)
          mistCommonManager.setReceivedResponse(sequenceNum, System.currentTimeMillis(), message);
      }
      if (DEBUG)
        MistLog.d(tag, "receivedReplyPath from onMessage: " + message);
    }

    if (mstCentralManagerDebugListener != null) {
      try {
        JSONObject jsonObject = new JSONObject(message);
        mstCentralManagerDebugListener.wifiLocationResponse(jsonObject.getBoolean("Empty"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * @param client  NVWebSocket client
   * @param message the text message received as part of Notification event
   */
  @Override
  public void onNotificationMessage(MistNVWebSocketClient client, String message) {
    // Passes parsed notifications to both listeners as text and the raw message to the virtual
    // beacon manager. Messages that NotificationCommon cannot parse are only logged.
    JSONObject notification = NotificationCommon.getNotification(message);
    if (notification != null) {
      if (DEBUG)
        MistLog.d(tag, "Notification " + notification);

      if (mstCentralManagerListener != null) {
        mstCentralManagerListener
            .onNotificationReceived(new Date(), notification.toString());
      }

      if(mstCentralManagerIndoorOnlyListener != null){
        mstCentralManagerIndoorOnlyListener.onNotificationReceived(new Date(), notification.toString());
      }

      if (mistVirtualBeaconManager != null) {
        mistVirtualBeaconManager.didReceiveClientMsg(message);
      }
    } else {
      if (DEBUG)
        MistLog.d(tag, "Not Notification " + message);
    }
  }

  /**
   * function to perform onStatus event
   *
   * @param websocket NVWebSocket client
   * @param text      the text message received as part of event
   */
  @Override
  public void onConnectionStatus(MistNVWebSocketClient websocket, String text) {
    if (INFO)
      MistLog.i("Mist Info", "Status: " + text);
    if (DEBUG)
      MistLog.d(tag, "Status: " + text);
  }

  //-------------------------------------------------------------------------------------------
  //                              ** REST API QUREIES **
  //-------------------------------------------------------------------------------------------

  /**
   * Interface implementation to call queries on REST API Response.
   *
   * @param sites JSONArray of all the sites.
   */
  @Override
  public void onSitesQuery(final JSONArray sites) {
    // Saves the site ids, then asks for the beacons and maps of all of them. A site whose id
    // cannot be read leaves a null entry in the array. numOfSites is set only on the first
    // non-empty reply, so later replies do not reset the countdown of remaining maps.
    String message =
        "Received sites from API: " + (sites != null ? sites.toString() : "");
    if (INFO)
      MistLog.i(tag, message);
    if (mstCentralManagerListener != null) {
      mstCentralManagerListener.receivedLogMessageForCode("Received sites from API",
          MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
      mstCentralManagerListener.receivedVerboseLogMessage(message);
    }

    if(mstCentralManagerIndoorOnlyListener != null) {
      mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Received sites from API",
          MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
      mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage(message);
    }

    siteIdArray = new String[sites.length()];

    // Extract siteIds from JSON
    for (int i = 0; i < sites.length(); i++) {
      try {
        siteIdArray[i] = sites.getJSONObject(i).get("id") != null ? sites.getJSONObject(i).get("id").toString() : "";
      } catch (JSONException e) {
        if (ERROR)
          MistLog.e(tag, "JSON Extraction error in Sites REST Query. " + e.getMessage());
      }
    }

    mistRestApiManager.sendBeaconsQuery(siteIdArray);
    String message2 = "Downloading beacons for sites: " + Arrays.toString(siteIdArray);
    if (INFO)
      MistLog.i(tag, message2);
    if (mstCentralManagerListener != null) {
      mstCentralManagerListener.receivedLogMessageForCode(message2,
          MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
      mstCentralManagerListener.receivedVerboseLogMessage(message2);
    }

    if(mstCentralManagerIndoorOnlyListener != null){
      mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode(message2,
          MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
      mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage(message2);
    }

    mapIdFromLEResult = null;
    // Marks a maps query as outstanding so that changeMapIfRequired does not send another.
    isMapRequested = true;
    mistRestApiManager.sendMapsQuery(siteIdArray);

    synchronized (this) {
      if (numOfSites.get() <= 0) {
        numOfSites.addAndGet(siteIdArray.length);
        numOfSitesRemaining = new AtomicInteger(numOfSites.get());
      }
    }
  }

  /**
   * Interface implementation to call queries on REST API Response on fetching Beacons.
   *
   * @param allBeacons ArrayList containing AllSites JSON Array asynchronously over all sites.
   */
  @Override
  public void onBeaconsQuery(ArrayList<JSONArray> allBeacons) {
    // Stores each site's devices in LocalCloud and merges the uuid, major and minor values into
    // vBLEList, keyed uuid then major, then pushes the list to the beacon manager. Example:
    // entries with the same uuid and major 10 and minors [1,2] and [2,3] leave [1,2,3]. A beacon
    // missing type, uuid or major raises JSONException and is skipped.
    if (DEBUG)
      MistLog.d(tag, "onBeaconsQuery: " + allBeacons);

    if (INFO)
      MistLog.i(tag, "Received org beacons info");
    if (mstCentralManagerListener != null) {
      mstCentralManagerListener.receivedLogMessageForCode("Received org beacons info",
          MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
      mstCentralManagerListener.receivedVerboseLogMessage("Received org beacons info");
    }

    if(mstCentralManagerIndoorOnlyListener != null){
      mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Received org beacons info",
          MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
      mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage("Received org beacons info");
    }

    // The list is kept across queries, so minors accumulate; initiateManagers also passes it to a
    // newly created beacon manager.
    if (vBLEList == null)
      vBLEList = new HashMap<>();
    MistFilterManager.procuredBeacon(allBeacons, orgId);
    didGetBeacons = true;
    for (JSONArray beaconList : allBeacons) {
      LocalCloud.getInstance().storeSiteDevices(beaconList);
      for (int count = 0; count < beaconList.length(); count++) {
        try {
          JSONObject beacon = beaconList.getJSONObject(count);
          String type = (String) beacon.get("type");
          String uuid = beacon.get("uuid") != null ? beacon.get("uuid")
              .toString() : "";
          Integer major = beacon.get("major") != null ? Integer.parseInt(beacon.get("major")
              .toString()) : null;
          JSONArray minors = beacon.has("minors") ? (JSONArray) beacon
              .get("minors") : null;
          if (beaconsNotOnMap == null)
            beaconsNotOnMap = "";
          Integer[] minorsArray = null;
          if (minors != null) {
            minorsArray = new Integer[minors.length()];
          } else {
            minorsArray = new Integer[0];
          }


          if (vBLEList.containsKey(uuid)) {
            HashMap<Integer, Integer[]> indvVBLEList = vBLEList.get(uuid);

            if (indvVBLEList != null && indvVBLEList.containsKey(major)) {
              Integer[] minorsList = indvVBLEList.get(major);
              ArrayList minorsArrayList = new ArrayList<Integer>(Arrays.asList(minorsList));
              for (int j = 0; j < (minors != null ? minors.length() : 0); j++) {
                Integer minor = minors.getInt(j);
                if (!minorsArrayList.contains(minor))
                  minorsArrayList.add(minor);
              }
              Integer[] minorsModified = (Integer[]) minorsArrayList
                  .toArray(new Integer[minorsArrayList.size()]);
              indvVBLEList.put(major, minorsModified);
            } else {
              for (int k = 0; k < minorsArray.length; k++) {
                minorsArray[k] = minors.getInt(k);
              }
              indvVBLEList.put(major, minorsArray);
            }
            vBLEList.put(uuid, indvVBLEList);
          } else {
            for (int l = 0; l < minorsArray.length; l++) {
              minorsArray[l] = minors.getInt(l);
            }
            HashMap<Integer, Integer[]> indvVBLEList = new HashMap<>();
            indvVBLEList.put(major, minorsArray);
            vBLEList.put(uuid, indvVBLEList);
          }
        } catch (JSONException e) {
          if (ERROR)
            MistLog.e(tag, "JSON Extraction error in Beacons REST Query. " + e.getMessage());
        }
      }
    }

    if (INFO)
      MistLog.i(tag, "onBeaconListUpdated: vbles = " + vBLEList.toString());

    if (mistBeaconManager != null) {
      mistBeaconManager.setVBLEList(vBLEList);
    }

    if (beaconsNotOnMap != null && beaconsNotOnMap.length() > 0) {
      mistLoggingMetricsHub
          .reportLogMessage(beaconsNotOnMap, MistOriginator.CENTRAL_MANAGER,
              MistLogType.BEACON_NOT_ON_MAP);
      mistLoggingMetricsHub
          .increaseMetrics(MistOriginator.CENTRAL_MANAGER, MistLogType.BEACON_NOT_ON_MAP);
    }
  }

  /**
   * Interface implementation to call queries on REST API Response on fetching maps.
   *
   * @param allMaps JSONArray of maps received from the REST API.
   */
  @Override
  public void onMapQuery(final JSONArray allMaps) {
    // Called once per site's maps reply. It counts down the remaining sites, merges the maps into
    // the cache, reports all maps when the count reaches zero, and tries to build the current map.
    numOfSitesRemaining.decrementAndGet();
    if (DEBUG)
      MistLog.d(tag, "onMapQuery: " + allMaps);
    updateMapCache(allMaps);
    if (numOfSitesRemaining.get() <= 0 && mstCentralManagerDebugListener != null) {
      mstCentralManagerDebugListener.didReceivedAllMaps(mapCache, new Date());
    }

    extractMapIDList();
    getMapDetailsFromCache();
  }

  // Adds the ID of every cached map to the map ID list
  private void extractMapIDList() {
    // Accepts either ID or id as the key; maps with neither are skipped.
    if (mapIDCache == null)
      mapIDCache = new ArrayList<>();

    for (int j = 0; j < mapCache.length(); j++) {
      try {
        JSONObject map = mapCache.getJSONObject(j);
        String mapID = "";
        if (map.has("ID")) {
          mapID = map.getString("ID");
          mapIDCache.add(mapID);
        } else if (map.has("id")) {
          mapID = map.getString("id");
          mapIDCache.add(mapID);
        }
        if (VERBOSE) {
          MistLog
              .v(tag, String.format(Locale.US, "Adding map ID %s to Map ID list", mapID));
        }
      } catch (JSONException e) {
        if (ERROR)
          MistLog.e(tag, "JSONException in onMapQuery");
      }
    }
  }

  /**
   * The first reply becomes the cache itself. Later replies replace entries with the same id,
   * compared ignoring case, and append new ones; a replaced entry moves to the end. Example: cache
   * [a, b] with reply [B', c] gives [a, B', c].
   */
  private void updateMapCache(final JSONArray allMaps) {
    if (mapCache == null) {
      if (DEBUG) {
        MistLog.v(tag, "Map cache is null");
      }
      mapCache = allMaps;
      if (DEBUG) {
        MistLog.v(tag, String.format(Locale.US, "Map cache is %s", mapCache.toString()));
      }
    } else {
    if (DEBUG) {
      MistLog.v(tag, String.format(Locale.US, "Map cache is %s", mapCache.toString()));
    }
    try {

      for (int i = 0; i < allMaps.length(); i++) {
        JSONObject mapToUpdate = (JSONObject) allMaps.get(i);
        boolean isContained = false;

        for (int j = 0; j < mapCache.length(); j++) {
          JSONObject map = (JSONObject) mapCache.get(j);
          if (map.has("id") && mapToUpdate.has("id")) {
            if (map.getString("id")
                .equalsIgnoreCase(mapToUpdate.getString("id"))) {
              mapCache.remove(j);
              mapCache.put(mapToUpdate);
              if (VERBOSE) {
                MistLog.v(tag, String
                    .format(Locale.US, "Map Cache: Updating map for ID %s",
                        mapToUpdate.getString("id")));
              }
              isContained = true;
            }
          }
        }
        if (!isContained) {
          mapCache.put(mapToUpdate);
          if (VERBOSE) {
            MistLog.v(tag, String.format(Locale.US, "Map Cache: Adding map for ID %s",
                mapToUpdate.getString("id")));
          }
        }

      }

    } catch (JSONException e) {
      if (ERROR)
        MistLog.e(tag, "JSONException in map caching");
    }
    }

  }


	/**
	 * Scans the cache for the map whose id equals mapIdFromLEResult and builds a new mstMap from
	 * it: name and origin, plus image, size, ppm, offsets, paths, site, wayfinding and
	 * locationDotSource for maps not of type google. It then stores the site's maps in LocalCloud,
	 * notifies both listeners and requests that map's virtual beacons. Entries that fail to parse
	 * are logged and skipped.
	 */
	private void getMapDetailsFromCache() {
        if (mapCache != null) {
            for (int i = 0; i < mapCache.length(); ++i) {
                JSONObject singleMap = null;
                try {
                    singleMap = mapCache.getJSONObject(i);
                    if (VERBOSE)
                        MistLog.v(tag, String.format(Locale.US, "Found id %s and map object %s", singleMap.getString("id"), singleMap));
                } catch (JSONException e) {
                    if (ERROR)
                        MistLog.e(tag, "JSON Extraction error in Maps REST Query. " + e.getMessage());
                }


                if (VERBOSE)
                    MistLog.v(tag, "Looking for Map id "
                            + mapIdFromLEResult);
                try {
                    if (!singleMap.getString("id").equals(mapIdFromLEResult)) {
                        if (DEBUG)
                            MistLog.d(tag, String.format(Locale.US, "Found %s in the map cache instead of %s", singleMap.getString("id"), mapIdFromLEResult));
                        continue;
                    }
                    // Finding the wanted map ends the outstanding maps request, so
                    // changeMapIfRequired may query again later.
                    isMapRequested = false;
                    mstMap = new MSTMap();
                    try {
                        JSONObject originObj;
                        if (VERBOSE)
                            MistLog.v(tag, String.format(Locale.US, "Found the map %s in the cache", mapIdFromLEResult));
                        mstMap.mapId = singleMap
                                .getString("id");
                        mstMap.mapName = singleMap
                                .getString("name");
                        try {
                            originObj = singleMap.getJSONObject("latlng_tl");
                        } catch (JSONException e) {
                            if (ERROR)
                                MistLog.e(tag, "No geolocation based origin was found. " + e.getMessage());
                            originObj = null;
                        }
                        if (originObj != null)
                            mstMap.mapOrigin = new LatLng(
                                    originObj.getDouble("lat"), originObj.getDouble("lng"));
                        else
                            mstMap.mapOrigin = null;

                        // Maps of type google keep only the geographic origin; site_id, ppm and
                        // locationDotSource are read only for image maps.
                        if (singleMap.getString("type").equals("google")) {

                            mstMap.mapType = MapType.GOOGLE;
                            if (DEBUG)
                                MistLog.v(tag, String.format(Locale.US, "Map is %s type, origin %s", "GOOGLE", mstMap.getMapOrigin().toString()));
                        } else {
                            mstMap.mapType = MapType.IMAGE;
                            mstMap.mapImageURL = singleMap
                                    .getString("url");
                            mstMap.map = MapImageDownloader.loadBitmap(context, mstMap.mapId);
                            if (singleMap.has("height_m")) {
                                mstMap.mapHeight = singleMap.getDouble("height_m");
                            }
                            if (singleMap.has("width_m"))
                                mstMap.mapWidth = singleMap.getDouble("width_m");
                            if (singleMap.has("ppm")) {
                                mstMap.mapScale = singleMap.getDouble("ppm");
                                // ppm has a floor of 1.0, e.g. 0.4 becomes 1.0, while mapScale
                                // keeps the raw value.
                                mstMap.ppm = Math.max(singleMap.getDouble("ppm"), 1.0f);
                            }
                            if (singleMap.has("origin_x"))
                                mstMap.originX = singleMap.getDouble("origin_x");
                            if (singleMap.has("origin_y"))
                                mstMap.originY = singleMap.getDouble("origin_y");
                            if (singleMap.has("wayfinding_path") && singleMap.opt("wayfinding_path") != null && !singleMap.opt("wayfinding_path").toString().equalsIgnoreCase("null")) {
                                mstMap.wayfindingPath = singleMap.getJSONObject("wayfinding_path").toString();
                            }
                            if (singleMap.has("sitesurvey_path") && singleMap.opt("sitesurvey_path") != null && !singleMap.opt("sitesurvey_path").toString().equalsIgnoreCase("null")) {
                                //Site Survey Path given as a single JSONObject
                                if (singleMap.optJSONObject("sitesurvey_path") != null) {
                                    // Both input forms end as JSON array text: a single object
                                    // becomes a one-element array holding the object's text.
                                    JSONArray siteSurveyPathListArray = new JSONArray();
                                    siteSurveyPathListArray.put(singleMap.optJSONObject("sitesurvey_path").toString());
                                    mstMap.siteSurveyPath = siteSurveyPathListArray.toString();
                                }
                                //Site Survey Path given as a JSONArray
                                else if (singleMap.optJSONArray("sitesurvey_path") != null) {
                                    mstMap.siteSurveyPath = singleMap.optJSONArray("sitesurvey_path").toString();
                                }
                            }
                            if (singleMap.has("site_id")) {
                                mstMap.siteId = singleMap.getString("site_id");
                            }
                            // Only the "micello" and "zentario" objects and the "default" string
                            // are read. Each one is skipped when absent or null.
                            if (singleMap.has("wayfinding") && singleMap.opt("wayfinding") != null && !singleMap.opt("wayfinding").toString().equalsIgnoreCase("null")) {
                                JSONObject wayfindingObj = singleMap.getJSONObject("wayfinding");
                                if (wayfindingObj != null) {
                                    if (wayfindingObj.has("micello") && wayfindingObj.opt("micello") != null && !wayfindingObj.opt("micello").toString().equalsIgnoreCase("null"))
                                        mstMap.micelloValue = wayfindingObj.getJSONObject("micello").toString();
                                    if (wayfindingObj.has("zentario") && wayfindingObj.opt("zentario") != null && !wayfindingObj.opt("zentario").toString().equalsIgnoreCase("null"))
                                        mstMap.zentarioValue = wayfindingObj.getJSONObject("zentario").toString();
                                    if (wayfindingObj.has("default"))
                                        mstMap.defaultMap = wayfindingObj.getString("default");
                                }
                            }

                            try {
                                if (singleMap.has("locationDotSource")) {
                                    String locationDotSource = singleMap.getString("locationDotSource");
                                    if (locationDotSource != null) {
                                        // valueOf needs an exact enum name. Any other text is
                                        // logged and leaves the map's existing value.
                                        mstMap.locationDotSource = MSTMap.LocationDotSource.valueOf(locationDotSource);
                                    }
                                }
                            } catch (Exception e) {
                                if (ERROR) {
                                    MistLog.e(TAG, "Excpetion while parsing locationDotSource with msg: " + e.getMessage());
                                }
                            }
                            if (VERBOSE)
                                MistLog.v(tag, String.format(Locale.US, "Map Name: %s\n Map Type: %s\nImage URL: %s\nHeight: %f\nWidth: %f\nScale: %f",
                                        mstMap.mapName, mstMap.mapType, mstMap.mapImageURL,
                                        mstMap.mapHeight, mstMap.mapWidth, mstMap.mapScale));
                        }
                        storeSiteMapListToLocalCloud();
                        if (INFO)
                            MistLog.i(tag, "Received maps info from API");
                        if (mstCentralManagerListener != null) {
                            mstCentralManagerListener
                                    .receivedLogMessageForCode(
                                            "Received maps info from API",
                                            MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                            mstCentralManagerListener
                                    .receivedVerboseLogMessage("Received maps info from API");
                            if (INFO)
                                MistLog.i(tag, "onMapUpdated called");
                            mstCentralManagerListener.onMapUpdated(
                                    mstMap, new Date());
                            mstCentralManagerListener.onRelativeLocationUpdated(relativeLocation, (new MSTMap[]{mstMap}), new Date());
                        }
                        if (mstCentralManagerIndoorOnlyListener != null) {
                            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode(
                                    "Received maps info from API",
                                    MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                            mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage("Received maps info from API");
                            if (INFO)
                                MistLog.i(tag, "onMapUpdated called");
                            mstCentralManagerIndoorOnlyListener.onMapUpdated(
                                    mstMap, new Date());
                            mstCentralManagerIndoorOnlyListener.onRelativeLocationUpdated(relativeLocation, (new MSTMap[]{mstMap}), new Date());
                        }
                        if (DEBUG) {
                            MistLog.d(tag, "Found map with Map Name: " +
                                    mstMap.mapName + "\nType: " + mstMap.mapType +
                                    "\nImage URL: " + mstMap.mapImageURL + "\nHeight:" +
                                    mstMap.mapHeight + "\nWidth:" + mstMap.mapWidth + "\nScale: " + mstMap.mapScale);
                        }

                    } catch (Exception e) {
                        if (ERROR)
                            MistLog.e(tag,
                                    "Caught exception. " + e.toString());
                        if (ERROR)
                            MistLog.e(tag,
                                    "JSON Extraction error in decoding Maps REST Query. " + e.getMessage());
                    }

                    // Virtual beacons are requested for the chosen map even if building the map
                    // stopped partway.
                    mistRestApiManager
                            .sendVirtualBeaconsQuery(mapIdFromLEResult);

                } catch (Exception e) {
                    if (ERROR)
                        MistLog.e(tag,
                                "Caught exception. " + e.toString());
                    if (ERROR)
                        MistLog.e(tag, "JSON Extraction error in getting Map ID from REST Query");
                }
            }
        }
    }


	/**
	 * Keeps beacons whose map_id matches the current map, ignoring case, converts them to
	 * MSTVirtualBeacon, and hands the array to both listeners and the virtual beacon manager. An
	 * entry missing any required field is skipped. The uuid is lowercased before UUID.fromString.
	 */
	@Override
	public void onVirtualBeaconQuery(JSONArray response) {

		String msg = "Received virtual beacons from API:"
				+ (response != null ? response.toString() : "");

		if (VERBOSE)
			MistLog.v(tag, msg);

		if (mstCentralManagerListener != null) {
			mstCentralManagerListener.receivedLogMessageForCode(
					"Received virtual beacons from API ",
					MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
			mstCentralManagerListener.receivedVerboseLogMessage(msg);
		}
		if (mstCentralManagerIndoorOnlyListener != null) {
			mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode(
					"Received virtual beacons from API ",
					MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
			mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage(msg);
		}

		List<MSTVirtualBeacon> mstVirtualBeaconList = new ArrayList<MSTVirtualBeacon>();
		for (int i = 0; i < response.length(); i++) {
			JSONObject aBeaconObj;
			try {
				aBeaconObj = response.getJSONObject(i);
				if (aBeaconObj.has("map_id")) {
					if (aBeaconObj.getString("map_id").equalsIgnoreCase(
							mstMap.mapId)) {
						MSTVirtualBeacon aBeacon = new MSTVirtualBeacon();
						aBeacon.vbid = aBeaconObj.optString("id");
						aBeacon.name = aBeaconObj.optString("name");
						aBeacon.major = aBeaconObj.getInt("major");
						aBeacon.map = mstMap;
						aBeacon.minor = aBeaconObj.getInt("minor");
						aBeacon.power = aBeaconObj.getString("power");
						aBeacon.uuid = UUID.fromString(aBeaconObj.getString(
								"uuid").toLowerCase());
						aBeacon.x = aBeaconObj.getInt("x");
						aBeacon.y = aBeaconObj.getInt("y");
						aBeacon.message = aBeaconObj.getString("message");
						aBeacon.url = aBeaconObj.getString("url");
						mstVirtualBeaconList.add(aBeacon);
					}
				}
			} catch (JSONException e) {
				if (ERROR)
					MistLog.e(tag,
							"JSON Extraction error in virtual beacon REST Query. "
									+ e.getMessage());
			}
		}
		MSTVirtualBeacon[] mstVirtualBeaconArray = new MSTVirtualBeacon[mstVirtualBeaconList
				.size()];
		mstVirtualBeaconArray = mstVirtualBeaconList
				.toArray(mstVirtualBeaconArray);
		if (VERBOSE) {
			MistLog.v(tag,
					"onVirtualBeaconListUpdated: mstVirtualBeaconArray = "
							+ Arrays.toString(mstVirtualBeaconArray));
		}
		if (mstCentralManagerListener != null)
			mstCentralManagerListener.onVirtualBeaconListUpdated(
					mstVirtualBeaconArray, new Date());
		if (mstCentralManagerIndoorOnlyListener != null)
			mstCentralManagerIndoorOnlyListener.onVirtualBeaconListUpdated(
					mstVirtualBeaconArray, new Date());
		if (mistVirtualBeaconManager != null)
			mistVirtualBeaconManager
					.didReceiveVirtualBeaconInformation(mstVirtualBeaconArray);

	}


	/**
	 * Accepts a start reply when its shape matches the survey type, and it must also name the
	 * current map. A non-empty id reports success and reinitialises dead reckoning, but both
	 * happen only when a debug listener is set. Mismatches and errors are reported as failures
	 * with a reason.
	 */
	@Override
	public void onRFDiagStartResponse(JSONObject response, Enum surveyType) {
		if (response != null
                && ((RESTCommon.isRFWifiDiagResponse(response) && surveyType.equals(SurveyType.WIFI))
                    || (RESTCommon.isRFDiagResponse(response) && surveyType.equals(SurveyType.BLE)))
                || (RESTCommon.isRFAssetResponse(response) && surveyType.equals(SurveyType.ASSETS))) {
			String msg = response.toString();
			if (VERBOSE)
				MistLog.v(tag, msg);
			try {
				if (response.has("map_id")
						&& response.getString("map_id").equalsIgnoreCase(
								mstMap.mapId)) {
					String recordingId = response.optString("id");
					if (recordingId != null && recordingId.length() > 0) {
						if (mstCentralManagerDebugListener != null) {
							mstCentralManagerDebugListener
									.onStartRFRecordingResponse(recordingId, true, "");
							LocalCloud.getInstance().initializeDR();
						}
					} else {
						if (mstCentralManagerDebugListener != null) {
							mstCentralManagerDebugListener
									.onStartRFRecordingResponse("", false,
											"Empty Recording ID");
						}
					}
				} else {
					String errorString = "Map Id from response does not match with map"
							+ "the survey is conducted on.";
					if (mstCentralManagerDebugListener != null) {
						mstCentralManagerDebugListener
								.onStartRFRecordingResponse("", false,
										errorString);
					}
				}
			} catch (Exception e) {
				if (ERROR)
					MistLog.e(tag,
							"Error in RFDiag Start REST Query. "
									+ e.getMessage());
				if (mstCentralManagerDebugListener != null) {
					mstCentralManagerDebugListener.onStartRFRecordingResponse(
							"", false, "Error Occured in RFRecording Response");
				}
			}
		} else {

			if (mstCentralManagerDebugListener != null) {
				if (response == null) {
					mstCentralManagerDebugListener.onStartRFRecordingResponse(
							"", false, "Unexpected JSON Response");
				} else {
					mstCentralManagerDebugListener
							.onStartRFRecordingResponse(
									"",
									false,
									"Missing one or more required key in the response.");
				}
			}
		}

	}


    /**
     * Success needs the current map id, a reply shape that fits the survey type and a non-empty
     * id; the duration is then passed on. Anything else reports Unexpected JSON Response or Empty
     * Recording ID.
     */
    @Override
    public void onRFDiagStopResponse(JSONObject response, Enum surveyType) {
        try {
        	if ((response != null && response.has("map_id") && response.getString("map_id").equalsIgnoreCase(mstMap.mapId))
	                    && ((RESTCommon.isRFWifiDiagResponse(response) && surveyType.equals(SurveyType.WIFI))
	                    || (RESTCommon.isRFDiagResponse(response) && surveyType.equals(SurveyType.BLE))
	                    || (RESTCommon.isRFAssetResponse(response) && surveyType.equals(SurveyType.ASSETS)))) {
                String log = "Received RFDiag Stop response:" + response.toString();
                if (VERBOSE)
                    MistLog.v(tag, log);
                String emptyRecordingMessage = response.optString("id");
                if (emptyRecordingMessage == null || emptyRecordingMessage.length() <= 0) {
                    if (mstCentralManagerDebugListener != null)
                        mstCentralManagerDebugListener.onStopRFRecordingResponse(false, "Empty Recording ID", 0);
                } else {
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

    /**
     * Ignores replies without a name. Otherwise it stores the reply and uses its name as
     * clientName in the Device block from then on.
     */
    @Override
    public void onClientInformation(JSONObject clientInformationData) {
        try {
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

    private void updateDebug() {
        ERROR = logLevel > 0;
        WARN = logLevel > 1;
        INFO = logLevel > 2;
        DEBUG = logLevel > 3;
        VERBOSE = logLevel > 4;
    }

    /**
     * Needs a location manager, which exists only between start and stop.
     */
    public LatLng getCurrentOSLocation() {
        Location location = mistLocationManager.getCurrentLocation();
        if (location != null) {
            return new LatLng(location.getLatitude(), location.getLongitude());
        }
        return null;
    }

    /**
     * Durations are applied only when background work is on. Non-positive values fall back to 1
     * minute of sending and 10 minutes of resting.
     */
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

    public void setSensorScanningRate(int scanDuration) {
        sensorScanningRate = scanDuration;
        if (mistSensorManager != null) {
            mistSensorManager.setScanDuration(sensorScanningRate);
            mistSensorManager.restart();
        }
    }

    public AppModeParams getAppModeParams() {
        return appModeParams;
    }

    /**
     * Applies the params and switches mode. Unlike setBackgroundParams, non-positive durations
     * become 0, which lets sendInformation make no background sends at all. Going to background
     * starts the send/rest cycle or stops location. Returning to foreground restarts updates only
     * if they were stopped after a background switch.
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
                didJustMoveBackToForeground = true;
                if (appModeParams.isShouldWorkInBackground()) {
                    startBackground();
                } else {
                    Log.d(TAG, "DebugLog: Terminate Location Updates -- Moving to background");
                    stopLocationForBackground();
                }
                break;
            case FOREGROUND:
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

    /**
     * Stores the reply's latency and ids for the next packet before parsing it, because
     * receiveLocationData chooses the SourceType from responseLatency: above 1000 ms MISTLAGGY,
     * exactly 0 MISTUNKNOWNLAG, otherwise MIST. It then adds the latency to the histogram.
     */
    @Override
    public void didUpdateLatency(long latency, long responseSeqNum, long responseWebsocketCounter, String locationResponse) {
        this.responseLatency = latency;
        this.responseWebsocketCounter = responseWebsocketCounter;
        this.responseSeqNum = responseSeqNum;
        receiveLocationData(locationResponse);
        provideRequestInTimeInt(latency);
    }

    /**
     * When connected and online, a send window begins at once. Otherwise the state becomes
     * Transition and updates restart, and onConnected later switches to Sending. Any previous
     * scheduler is replaced by one that runs the background task immediately and then every
     * minute.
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
        if (backgroundScheduledFuture != null) {
            backgroundScheduledFuture.cancel(true);
        }
        if (backgroundScheduledExecutorService != null) {
            backgroundScheduledExecutorService.shutdown();
        }
        // The background task runs once a minute
        backgroundScheduledExecutorService = Executors.newScheduledThreadPool(4);
        backgroundScheduledFuture = backgroundScheduledExecutorService.scheduleAtFixedRate(backgroundRunnableTask, 0, 1, TimeUnit.MINUTES);
    }

    /**
     * Resets the background state to Unknown and shuts the scheduler down. cancel(true) may
     * interrupt a task run that is in progress.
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

    /**
     * The count is kept for the next packet as OutstReqs and reported to the debug listener right
     * away; didUpdateTimedOutRequests does the same for TimeOutReqs.
     */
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

    /**
     * Tags queued packets whose Date equals dateString, ignoring case, with the socket's handle,
     * so that a later response can find them.
     */
    @Override
    public synchronized void onHandleForRequest(int handle, String dateString) {
        for (MessageObject messageObject : messageObjectBlockingQueue) {
            if (dateString.equalsIgnoreCase(messageObject.getDateString())) {
                messageObject.setHandle(handle);
            }
        }
    }

    /**
     * When a response arrives for a queued packet, every queued packet with an older TimeMs is
     * removed, while the answered one and newer ones stay. Example: queued TimeMs 100, 200 and 300
     * with the handle on 200 drops only 100. ArrayBlockingQueue iterators are weakly consistent,
     * so removing during the outer loop does not throw.
     */
    @Override
    public synchronized void onHandleForResponse(int handle) {
        for (MessageObject messageObject : messageObjectBlockingQueue) {
            if (handle == messageObject.getHandle()) {
                // Drop every queued message older than the answered one
                Iterator<MessageObject> iterator = messageObjectBlockingQueue.iterator();
                while (iterator.hasNext()) {
                    try {
                        MessageObject groupMsg = iterator.next();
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

    /**
     * Updates the calibration hint state before buffering the sample, so the next packet's
     * getCompassInformation sees both.
     */
    @Override
    public void didUpdateHeading(double heading, int accuracy, float[] magneticField) {
        shouldIntimateAppAboutHeadingAccuracy(accuracy);
        updateHeadingArray(heading, accuracy, magneticField);
        if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.didUpdateHeading(heading, accuracy, magneticField);
        }
    }

    /**
     * Sends the current screen rotation as ROTATION_0 to ROTATION_270. It stays at ROTATION_0 when
     * the window manager is unavailable.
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

    /**
     * Appends one X/Y/Z sample with time divided by 1000, e.g. 1500 becomes 1.5. A null or
     * wrong-length array still appends an empty object, keeping one entry per callback. The raw
     * acceleration, magnetic field and gravity callbacks below follow the same shape.
     */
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

    /**
     * Expects four components, stored as X, Y, Z and W; getGameRotationVector sends them as
     * Quaternion.
     */
    @Override
    public void didUpdateGameRotationVector(float[] uncalibratedGyroscope, double time) {
        if (updatedGameRotationVector == null) {
            updatedGameRotationVector = new JSONArray();
        }
        JSONObject messageJSONObject = new JSONObject();
        if (uncalibratedGyroscope != null) {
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

    /**
     * Stamps samples with wall-clock seconds, e.g. 1500 ms becomes 1.5, instead of sensor time.
     * Missing magnetic components become 0.
     */
    private void updateHeadingArray(double heading, int accuracy, float[] magneticField) {
        if (updatedHeading == null) {
            updatedHeading = new JSONArray();
        }

        JSONObject messageJSONObject = new JSONObject();
        try {
            messageJSONObject.put("magnetic", heading);
            messageJSONObject.put("accuracy", accuracy);
            messageJSONObject.put("GeoX", magneticField != null && magneticField.length >= 1 ? magneticField[0] : 0);
            messageJSONObject.put("GeoY", magneticField != null && magneticField.length >= 2 ? magneticField[1] : 0);
            messageJSONObject.put("GeoZ", magneticField != null && magneticField.length >= 3 ? magneticField[2] : 0);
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
     * Only the pressure value is buffered; getAltitudeInformation averages it per packet.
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
     * Raises the flag when accuracy is below SENSOR_STATUS_ACCURACY_MEDIUM, that is low or
     * unreliable, and lowers it when accuracy is medium or high.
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
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
        TimeZone fromTimeZone = TimeZone.getTimeZone("UTC");
        formatter.setTimeZone(fromTimeZone);
        return formatter.format(now);
    }

    /**
     * A UTC timestamp without colons in the pattern yyyy-MM-dd_HH-mm-ss, passed to the REST
     * manager as the recording's time.
     */
    private String getDateStringForRFRecording() {
        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        TimeZone fromTimeZone = TimeZone.getTimeZone("UTC");
        formatter.setTimeZone(fromTimeZone);
        return formatter.format(now);
    }

    /**
     * Records a dwell start when _SDP is true and a dwell end otherwise, clearing the opposite
     * pair. The next marker sends it once.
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
                commentText = commentText.replace("\n", "");
                markerInfo.put("Comment", commentText);
            }
            if (messageObject != null)
                messageObject.put("Marker", markerInfo);
            if (didSpotVbeacon) {
                if (messageObject != null) {
                    messageObject.put("Vbeacon", "Spotted a vbeacon at " + vbeaconSpotDate.toString());
                    didSpotVbeacon = false;
                    vbeaconSpotDate = null;
                }
            }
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

            if (((endX != -1) && (endY != -1)) && (collectionStatus.equals("start") || collectionStatus.equals("accuracy"))) {
				sendMsg.put("topic", walkToolTopic);
				sendMsg.put("Request", request);
				sendMsg.put("HashKey", "");
				
				sendMsg.put("Date", getDateString());
				sendMsg.put("MistID", getMistUUID());
				sendMsg.put("TestID", sdkName);
				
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

    /**
     * Walking marker: start and end are both set, so Motion is 1, and the walk comment is stored.
     * Any recording id and waypoint are cleared.
     */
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
     * Static marker: the end is set to -1,-1, so Motion is 0.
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

    private void setMarkerInformation(String ts, int startX, int startY, String rfRecordingId) {
        this.setMarkerInformation(ts, startX, startY);
        this.rfRecordingId = rfRecordingId;
    }

    /**
     * Recording marker: a static position plus a recording id and waypoint name. Markers then
     * carry RecordingStatus while the status is start or stop.
     */
    public void setMarkerInformation(String ts, int startX, int startY, String rfRecordingId, String waypointName) {
        this.setMarkerInformation(ts, startX, startY, rfRecordingId);
        this.waypointName = waypointName;
    }

    /**
     * Requires a connection. Resets the recording flags so the first dead-reckoning reply sends
     * the full state, sets the survey type that later packets use for their topic, and chooses the
     * MAC: the custom one, else the stored client_mac.
     */
    public void startRFDiagRecording(String floorname, String siteId, String surveyId, String surveyName, Enum surveyType, String customMac) {
        if (isConnected) {
            isRecordingCompleted = false;
            isFirstDRInternalData = true;
            isStartRfRecordingInitiated = true;
            String dateTime = String.format("%1s", getDateStringForRFRecording());
            currentSurveyType = surveyType;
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

    /**
     * Clears the recording flag and the survey type at once, before the stop reply arrives.
     */
    public void stopRFDiagRecording(String recordingId, String siteId, Enum surveyType) {
        if (isConnected) {
            isStartRfRecordingInitiated = false;
            mistRestApiManager.stopRFDiagRecording(recordingId, siteId, surveyType);
            currentSurveyType = SurveyType.NONE;

        } else {
            if (mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onStopRFRecordingResponse(false, "Websocket is not connected", 0);
            }
        }
    }


    /**
     * start and accuracy reset the collection counter; stop and none leave it for
     * getCollectionCounter.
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

    private void calculateVelocity() {
        if (DEBUG) {
            MistLog.d("Mist Debug", "Velocity Start Time: " + startTime);
            MistLog.d("Mist Debug", "Velocity End Time: " + endTime);
        }
        if (calculateTotalTimeInSecs() > 0)
            velocity = calculateDistance() / (calculateTotalTimeInSecs());
    }

    private double calculateTotalTimeInSecs() {
        if (endTime != null && startTime != null)
            return (endTime.getTime() - startTime.getTime()) / 1000L;
        else
            return 0;
    }

    private void calculateSlope() {
        if (endX != startX) {
            this.slope = (double) (endY - startY) / (endX - startX);
        } else {
            this.slope = Double.POSITIVE_INFINITY;
        }
    }

    private double calculateNextX(int elapsedTimeInSecs) {
        double nextX;
        if (slope != Double.POSITIVE_INFINITY) {
            nextX = startX + (elapsedTimeInSecs * velocity / Math.sqrt(slope * slope + 1));
        } else {
            nextX = startX;
        }
        return nextX;
    }

    private double calculateNextY(int elapsedTimeInSecs) {
        double nextY;
        if (slope != Double.POSITIVE_INFINITY) {
            nextY = startY + (calculateNextX(elapsedTimeInSecs) - startX) * slope;
        } else {
            nextY = startY + elapsedTimeInSecs * velocity;
        }
        return nextY;
    }


    /**
     * Returns 0 once the status is stop, resetting the counter at the same time.
     */
    protected int getCollectionCounter() {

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
    /**
     * Overrides the app name and version. Empty values fall back to what MistInfoCollector reads
     * from the context.
     */
    public void setAppInformation(String appName, String appVersion){
        this.appName = appName;
        this.appVersion = appVersion;
    }

    private String getAppName(){
        return TextUtils.isEmpty(appName) ? MistInfoCollector.getAppName(context): appName;
    }

    private String getAppVersion(){
        return TextUtils.isEmpty(appVersion) ? MistInfoCollector.getAppVersion(context): appVersion;
    }
    private void setLogLevel(int logLevel){
        MSTCentralManager.logLevel = logLevel;
        MSTCentralManager.userLogLevel = logLevel;
    }

    /**
     * Prints the whole client-information JSON after Name:, not only the name field.
     */
    public String getDeviceInformation(){
        if( clientInformation == null)return "Mist ID: "+getMistUUID();
        else
        return "Name: "+clientInformation+"\nMist ID: "+ getMistUUID();

    }

    /**
     * Works on a copy, so RSSICount never reaches the packet. Each entry needs an RSSIs array,
     * otherwise the whole debug report for that packet is skipped.
     */
    private void provideBeaconInfoForDebug(JSONArray beaconInfo) {
        try {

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

    /**
     * Ple and Intercept are needed together; a reply missing either skips the debug update.
     */
    private void providePleAndInterceptForDebug(JSONObject payload) {
        try {
            if (payload != null && mstCentralManagerDebugListener != null) {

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

    /**
     * Groups latencies into tenths of a second, capped at 2.0. Example: 1,240 ms gives key 1.2,
     * and 3,500 ms is pooled under 2.0. The full histogram goes to the debug listener after each
     * update.
     */
    private void provideRequestInTimeInt(long diff) {
        try {
            if (mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onRequestInTimeInt(diff);

                if (DEBUG) {
                    MistLog.d(tag, "Latency of current packet for host application, in milliseconds :" + diff);
                }
            }

            String diffStr = String.format("%.1f", (float) diff / 1000); // Convert to seconds
            if(Float.parseFloat(diffStr)> 2.0){
               diffStr = Float.toString(2);
            }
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
     * Posts prepareDataTask only when a handler is newly created, so a second start does not begin
     * a second prepare loop.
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

    /**
     * Setting the handler to null also ends the repost chain, since prepareDataTask reposts only
     * through a non-null handler.
     */
    void stopPrepareLocationDataTask() {
        if (prepareDataHandler != null) {
            prepareDataHandler.removeCallbacks(prepareDataTask);
            prepareDataHandler = null;
        }
        if (prepareDataHandlerThread != null) {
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
     * Applies to the running beacon manager and to any one that initiateManagers creates later.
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
     * Starts packet_timestamp.txt afresh and turns on the static logging flag for this class and
     * for the producer.
     */
    public void startPacketLogging(){
        Utils.deleteFile("packet_timestamp.txt");
        setEnabledPacketLogging(true);
    }
    public void stopPacketLogging(){
        setEnabledPacketLogging(false);
    }

    /**
     * The producer hears the flag only if it already exists when this runs.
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
}
