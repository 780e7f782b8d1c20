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
import com.dranotia.android_framework.R;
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

public class MSTCentralManager implements MistNVWebSocketListener, MistRestApiQueryResponseListener,
        MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistVirtualBeaconListener {

    private static final String MIST_CLIENT_MAC_STORAGE_KEY = "client_mac";
    private static final String APP_KEY_CUSTOM_MAC = "custom_mac";

    private static final String MAC_HOST_NAME = "http://apinfo.example";

    public enum  SurveyType{
        NONE,
        BLE,
        WIFI,
        ASSETS
    };
    private volatile boolean queueOnly = true;
    private static int logLevel = 1;
    /**
     * These flags are evaluated once, from logLevel 1, when the class loads. Only ERROR starts
     * true. Reassigning logLevel later does not change them; set the flags directly instead.
     */
    public static boolean ERROR = logLevel > 0;
    public static boolean WARN = logLevel > 1;
    public static boolean INFO = logLevel > 2;
    public static boolean DEBUG = logLevel > 3;
    public static boolean VERBOSE = logLevel > 4;
    MistLoggingMetricsHub mistLoggingMetricsHub;
    Context context;
    private AppModeParams appModeParams;
    private final String DATA_COLLECTION_START = "start";
    private final String DATA_COLLECTION_STOP = "stop";
    private final String DATA_COLLECTION_NONE = "none";
    private static final String DATA_COLLECTION_ACCURACY = "accuracy";
    private static final int CACHE_USAGE_COUNTER = 10;

    private static final int NO_INTERNET_CACHE_MAX_SIZE = 60;

    private HashMap<String, HashMap<Integer, Integer[]>> vBLEList = null;
    private static final String TAGFORGO = "GoLogApp";
    /**
     * Offset from the boot clock to the wall clock in nanoseconds, fixed once when the class
     * loads. Adding an elapsedRealtime-based nanosecond time gives wall-clock nanos. For example,
     * wall 1,600,000 ms and boot 400,000 ms give 1,200,000 ms, which is 1,200,000,000,000 ns.
     * Later wall-clock changes are not picked up.
     */
    public static final long ToUtcNanos = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) * 1000000;
    private volatile BatteryUsage batteryUsage = BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY;
    private long timeSent = -1;
    private int beaconSlidingWindow = 1;
    private boolean shouldSendRawRSSIs = true;
    /**
     * Static, so this value is shared by every instance of the manager, not kept per instance.
     */
    private static volatile boolean shouldSend = false;
    private boolean shouldSwitchToOSLocation = false;

    protected static double NETWORK_LATENCY_THRESHOLD_MS = 1000.0;

    protected static int NULL_MAP_THRESHOLD = 8;
    protected static int TCP_SOCKET_RESTART_THRESHOLD = 5;
    private String beaconsNotOnMap = null;

    private static boolean isRecordingCompleted = false;

    private static volatile boolean isFirstDRInternalData = true;
    private static volatile boolean enabledPacketLogging = false;

    private final String defaultAPHUUID;

    private String mapIdFromLEResult = "";


    private final String client_mac = "";
    private long noInternet;
    private long noBeaconsHeard;
    private JSONArray mapCache;
    private JSONObject messageObject = new JSONObject();
    private final String sdkName;
    private String environment = "P";
    private static final String kAppModifiedLocationTopic = "ondemand-location-zone";
    private static String macAddr;
    private boolean didSpotVbeacon = false;
    private JSONArray updatedHeading = null;
    private JSONArray updatedAltitude = null;
    private JSONArray updatedGyroscope = null;
    private JSONArray updatedRawAcceleration = null;
    private JSONArray updatedGravity = null;
    private JSONArray updatedMagneticField = null;
    private JSONArray updatedUncalibratedGyroscope = null;
    private final JSONArray updatedGeomagneticRotationVector = null;
    private final JSONArray updatedRotationVector = null;
    private JSONArray updatedGameRotationVector = null;
    private boolean shouldUpdateAppAboutHeadingAccuracy = false;
    private JSONArray updatedLinearAcceleration = null;
    private JSONArray updatedMagneticHeading = null;
    private volatile boolean isInternetConnection = false;
    private volatile boolean isConnectionToWebSocketInitated = false;
    private volatile boolean isMapRequested = false;
    private boolean isStoreSiteMapListToLocalCloudCalled = false;
    private int requestCounter;
    private int responseCounter;
    private long webSocketCounter;
    private long unansweredRequests = -1;
    private long timedOutRequests = -1;
    private long responseWebsocketCounter = -1;
    private long responseLatency = -1;
    private long responseSeqNum = -1;
    private double backendLatency = -1.0;
    private long totalRequests;
    private long totalResponses;
    private boolean shouldSendMetricsNow;
    private boolean isReconnect = false;
    private String comment = "";
    private int commentCounter;
    private LatLng commentedLocation;
    private boolean isCommentingModeOn;
    private MistLocationAdvanceListener mistLocationAdvanceListener;
    private String topic;
    private String wifiTopic;
    private String assetsTopic;
    private String walkToolTopic;
    private MistSensorManager mistSensorManager;
    private MistLocationManager mistLocationManager;
    private MSTOrgCredentialsManager mistOrgCredentialsManager;
    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;


    // Config vars
    public boolean locationEnabled = true;

    private ScheduledExecutorService backgroundScheduledExecutorService;
    private ScheduledFuture backgroundScheduledFuture;
    private AppMode appMode = AppMode.FOREGROUND;
    private Date commentTime;
    public boolean marvisEnabled = true;
    public long maxSavedResultsSizeInKB = 1024;
    private MarvisManager marvisManager;
    private int marvisSendInterval = 30000;
    private int marvisPassiveTestInterval =  1000;
    private int marvisActiveTestInterval = 30000;

    public MSTCentralManager(Context context, String orgId, String orgSecret) {

        this.orgId = orgId;
        this.orgSecret = orgSecret;

        // The namespace is the org id without dashes, cut to 20 characters
        if (!TextUtils.isEmpty(orgId) && orgId.replaceAll("-","").length() > 20) {
            orgNamespace = orgId.replaceAll("-","").substring(0,20);
        }
        this.context = context;
        if(VERBOSE) MistLog.d(tag, "batteryUsage: " + getBatteryUsage());
        // The default UUID is the org id as given, with its dashes kept.
        defaultAPHUUID = orgId;

        String vName = "";
        try {
            vName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (ERROR) MistLog.e(tag,"NameNotFoundException while getting version. " + e.getMessage());
        }
        // If the package lookup failed, vName is still empty and the name ends in "-App-".
        sdkName = "Production-SDK-v4.0.1.-App-" + vName;

        String id = MistIDGenerator.getMistUUID(context.getApplicationContext());
        mistUUID = id;
        try {
            // Any failure reading the resource falls back to the fixed version string below, so
            // sdkVersion is never left unset.
            sdkVersion = context.getApplicationContext().getString(R.string.mist_sdk_version);
        } catch (Exception e) {
            if (ERROR) MistLog.e(tag, "Error in fetching SDK version " + e.getMessage());
            sdkVersion = "1.5.12";
        }

        this.isFirstTime = true;
        if (DEBUG) {
            MistLog.d(tag, String.format(Locale.US, "*** MIST ID = %s ***", id));
            MistLog.d(tag, String.format(Locale.US, "*** ORG ID = %s ***", orgId));
        }
        initializeLatencyDebugData();
        // sharedPref is static. Each constructed manager replaces the preferences object that all
        // instances read.
        sharedPref = context.getSharedPreferences("mist", Context.MODE_PRIVATE);
    }

    public void setMarvisSendInterval(int sendIntervalInMiliseconds) {
        // Only the stored interval changes here. The Marvis loop reads it again each time it
        // reschedules, so the new value applies after the next run.
        marvisSendInterval = sendIntervalInMiliseconds;
    }

    public void setMarvisPassiveTestInterval(int marvisPassiveTestIntervalInMiliseconds) {
        marvisPassiveTestInterval = marvisPassiveTestIntervalInMiliseconds;
        // The field is read once into a local. A concurrent clear of marvisManager between the
        // null check and the call then cannot cause a null dereference.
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
    private static final String TAG = MSTCentralManager.class.getSimpleName();
    private static final String PREFERENCE_NAME_MAIN = "com.dranotia.mist";
    private static SharedPreferences sharedPref;
    private boolean EDP;
    private boolean SDP;
    private final String mistUUID;
    private String hostUri;
    private String sdkVersion;
    private int sensorScanningRate = -1;
    private String StartDwell, EndDwell;
    private String appName;
    private String clientName;
    /**
     * Sequence numbers start at 1. The atomic lets several handler threads take numbers without a
     * lock.
     */
    private volatile AtomicLong seqNum = new AtomicLong(1);

    private final long lastSeqNumber = 0;
    private double lastX = 0;
    private double lastY = 0;
    private double drClientHeading = 0;
    private final double lastEpRequestMagneticHeading = 0;
    private final double lastOffset = 0;
    private final double lastSpeed = 0;
    private final double lastTimeDeadReckoningEstimateCalculated = 0;
    private static final int FILTER_VALUE = 5;
    private static final double BACKGROUND_REST_DURATION = 10.0;
    private static final double BACKGROUND_SEND_DURATION = 1.0;
    /**
     * 60 * 60 * 8 equals 28,800.
     */
    private static final int SEND_REST_REQUEST = 60 * 60 * 8;
    private static final int DEAD_RECKONING_THRESHOLD = 2;

    private boolean useOffset;
    private double slope;
    private double drOffsetHeading;
    private double velocity;
    /**
     * Capacity is fixed at 60 when the queue is built. Once it is full, further inserts are
     * refused or must wait until items are removed.
     */
    private volatile ArrayBlockingQueue<MessageObject> messageObjectBlockingQueue = new ArrayBlockingQueue<MessageObject>(NO_INTERNET_CACHE_MAX_SIZE);
    private int sentCount = 0;
    private int counterSinceLastRestRequest = 0;

    private volatile long connectionInitiationTime;
    private volatile boolean isConnected;
    private boolean isConnectionUnderway = false;
    private boolean isSending;
    private String[] siteIdArray;
    private ArrayList<String> mapIDCache;
    private MSTMap mstMap;
    private MSTPoint relativeLocation;
    private int compassOffset;
    private int startX, startY;
    private int endX = -1, endY = -1;
    private String appVersion;
    private Date currentDateTime;
    private Date startTime;
    private SimpleDateFormat df;
    private String dateMarkerVisited;
    private boolean isSmoothingOn = false;
    private final boolean isInBackground = false;

    private MistBeaconManager mistBeaconManager;

    private static final String RECORDING_IN_PROGRESS = "IN_PROGRESS";
    private static final String RECORDING_COMPLETED = "COMPLETED";
    private static final int SEND_INTERVAL = 950;
    private static final String RECORDING_STATUS = "RecordingStatus";
    private final String orgSecret;
    private String orgNamespace;
    private Date lastInternetDown;
    private MistRestApiManager mistRestApiManager;
    private final String orgId;
    private boolean enableDebugLogging;


    private MistNVWebSocketManager webSocketManagerProducer;

    private String logTopic;
    private boolean isSiteSurveyEnabled;

    private boolean didAppModifiedLocationXY;
    private LatLng appModifiedLocationLatLong;
    private double appModifiedLocationX = -1.0;
    private double appModifiedLocationY = -1.0;

    private Date vbeaconSpotDate;
    private final Lock lock = new ReentrantLock();
    private boolean shouldStopAndDisconnect = false;
    private long restStart;
    private long mapChangeCounter;
    private long sendStart;
    private boolean didGetBeacons = false;
    private final boolean shouldEnableDebugInfo = true;
    private boolean isFirstTime;
    private boolean shouldSendLocationResponseAlways = true;
    private boolean isLastKnownLocationResponsePossible = false;
    private final boolean isFileContentsForWalkAlreadySent = true;
    private boolean shouldSendPressure = true;
    private String walkComment = "";
    private int walkSecondsCounter = 0;
    private final boolean hasStartedWriting = false;
    private String collectionStatus = "none";
    private int collectionCounter = 0;
    private String waypointName;

    private LatLng mapOrigin;
    private boolean isDataCollectionOn;
    private boolean isLocationCollectionOn;
    private MistVirtualBeaconManager mistVirtualBeaconManager;
    private boolean isAppStarted;
    private Date endTime;
    private boolean isWriteDRResultEnabled = false;
    private final boolean isSnapToPathForDREnabled = false;

    private static final int INTERNET_DOWN_TOLERANCE = 3000;
    private static final String FILENAME = "walkabout_test_results";

    /**
     * Typed as the raw Enum, so any enum value can be assigned here, not just a SurveyType.
     */
    Enum currentSurveyType = SurveyType.NONE;

    private volatile AtomicInteger numOfSites = new AtomicInteger(0);
    private volatile AtomicInteger numOfSitesRemaining = new AtomicInteger(0);

    private MistCommonManager mistCommonManager;

    protected String responseString;
    protected String testString;
    private JSONObject marvisData;
    private static final int PRUNE_LIMIT = 100;
    private static final String WAYPOINT_NODE_NAME = "WaypointName";
    private static final int NUM_OF_SIGNIFICANT_DIGITS = 3;
    private HashMap<String, Integer> requestInTimeIntsHistoric;
    private static final int WEBSOCKET_NON_RESPONSIVE_TOLERANCE = 1000;
    private static final int NO_RESPONSE_IDLE_TIME = 8;
    private int noResponseIdleTimeCounter = 0;
    private int numMessageSentWithNoResponseCounter;

    //smart background sync values
    private boolean shouldWorkInBackground = false;
    private double sendDurationInBackgroundInMins = 1.0;
    private double restDurationInBackgroundInMins = 10.0;
    private BackgroundState backgroundState = BackgroundState.Unknown;
    private JSONObject clientInformation;
    private int backgroundSendCounter = 0;

    private int staticX, staticY;

    private String rfRecordingId;

    private JSONObject drDotEstimate;
    private JSONObject leDotEstimate;
    private volatile boolean shouldSendDRInternalsAlways;

    private volatile boolean isStartRfRecordingInitiated = false;

    private long currentTimeInMilliseconds;

    private boolean dwellingState;

    private String timeStamp = "";
    private boolean dDead;
    private boolean didJustMoveBackToForeground = false;

    private ArrayList<Double> xPrevious;
    private ArrayList<Double> yPrevious;

    private volatile Handler sendMethodHandler;
    private volatile HandlerThread sendMethodHandlerThread;

    private volatile Handler sendMarvisMethodHandler;
    private volatile HandlerThread sendMarvisMethodHandlerThread;

    private volatile Handler prepareDataHandler;
    private volatile HandlerThread prepareDataHandlerThread;

    /**
     * The loop stops when sendMethodHandler is set to null. A run already posted still executes,
     * sees null and does not post again.
     */
    private final Runnable sendMethodTask = new Runnable() {
        public void run() {
            if (sendMethodHandler != null) {
                // The next run is posted before the work, so the loop goes on even if sendMethod
                // throws. A slow sendMethod delays the next run, because both use the same handler
                // thread.
                sendMethodHandler.postDelayed(this, SEND_INTERVAL);

                try {
                    sendMethod();
                } catch (Exception e) {
                    // The exception is logged and dropped, so one failed send does not end the
                    // periodic loop.
                    Log.e(TAG, "Exception in sendMethod stacktrace is " + Arrays.toString(e.getStackTrace()));
                }
            }
        }
    };

    private final Runnable sendMarvisMethodTask = new Runnable() {
        public void run() {
            if (sendMarvisMethodHandler != null) {
                // marvisSendInterval is read on every reschedule, so changes made through
                // setMarvisSendInterval take effect here.
                sendMarvisMethodHandler.postDelayed(this, marvisSendInterval);

                try {
                    sendMarvis();
                } catch (Exception e) {
                    Log.e(TAG, "Exception in sendMarvisMethod stacktrace is " + Arrays.toString(e.getStackTrace()));
                }
            }
        }
    };

    private final Runnable prepareDataTask = new Runnable() {
        public void run() {
            if (prepareDataHandler != null) {
                // The run is posted before prepareData, so the delay counts from the start of this
                // run. Unlike the send tasks, prepareData is not wrapped in a catch.
                prepareDataHandler.postDelayed(this, SEND_INTERVAL);

                prepareData();

            }
        }
    };

    /**
     * This task only does something while the state is Resting. In every other state a run does
     * nothing.
     */
    private final Runnable backgroundRunnableTask = new Runnable() {
        public void run() {
            if (backgroundState == BackgroundState.Resting) {
                // The first run after entering rest uses up this flag and stops location updates.
                // It does not check the rest timer on that run.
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
                    // The rest limit is in minutes, converted to milliseconds. The default of 10.0
                    // gives 600,000 ms. restStart must come from System.currentTimeMillis as well,
                    // or the difference is meaningless.
                    if (System.currentTimeMillis() - restStart > (restDurationInBackgroundInMins * 60.0 * 1000.0)) {
                        if (VERBOSE) {
                            MistLog.v(tag, "Rest duration is over");
                        }
                        // The state is changed before updates restart, so later runs of this task
                        // stop treating the manager as resting.
                        backgroundState = BackgroundState.Transition;
                        ressurectUpdates();
                    }
                }
            }
        }
    };
}
