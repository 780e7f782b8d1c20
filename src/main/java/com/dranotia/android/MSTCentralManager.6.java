package com.dranotia.android;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.MessageObject;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSTCentralManager implements MistNVWebSocketListener,MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistVirtualBeaconListener {

    private static final String TAG;
    protected static String tag;
    private final String orgId;
    private final String orgSecret;
    private final String defaultAPHUUID;
    private final String sdkName;
    private MistCommonManager mistCommonManager;
    private final Lock lock;
    private MistNVWebSocketManager webSocketManagerProducer;

    private String logTopic;
    private String topic;
    private String wifiTopic;
    private String assetsTopic;
    private String walkToolTopic;
    private String hostUri;
    private String environment;
    private String orgNamespace;
    public static boolean ERROR;
    public boolean marvisEnabled;
    public boolean locationEnabled;

    private JSONObject marvisData;
    private volatile HandlerThread sendMethodHandlerThread;
    private volatile Handler sendMethodHandler;
    private volatile HandlerThread sendMarvisMethodHandlerThread;
    private volatile Handler sendMarvisMethodHandler;

    private final Runnable sendMethodTask;
    private final Runnable sendMarvisMethodTask;
    public long maxSavedResultsSizeInKB;
    private MarvisManager marvisManager;
    private int marvisSendInterval;
    private int marvisActiveTestInterval, marvisPassiveTestInterval;

    Context context;
    private volatile AtomicLong seqNum;
    private MistSensorManager mistSensorManager;

    private MistLocationManager mistLocationManager;
    private HashMap<String, HashMap<Integer, Integer[]>> vBLEList;

    private MistVirtualBeaconManager mistVirtualBeaconManager;
    private long webSocketCounter;
    private volatile boolean isConnected;
    private volatile boolean isConnectionToWebSocketInitated;
    private boolean isDataCollectionOn;
    private Date currentDateTime, lastInternetDown;
    private MistBeaconManager mistBeaconManager;
    private int sensorScanningRate;
    private int beaconSlidingWindow;
    private boolean shouldSendRawRSSIs;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;

    private MistRestApiManager mistRestApiManager;

    private MSTCentralManagerListener mstCentralManagerListener;

    private JSONArray updatedMagneticHeading;
    private JSONArray updatedHeading;
    private JSONArray updatedLinearAcceleration;

    private JSONObject messageObject;

    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;

    private synchronized void initiateManagers() {
        try {
            lock.lock();
            Log.d(TAG, "MarvisSDK: mstCentralManager.initiateManagers()");

            if (marvisEnabled) {
                if (checkInternetConnection()) {
                    // With location enabled this block never reconnects. It only reconnects while
                    // online and disconnected.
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
                    // start() is called on every initiateManagers call, not just when the manager
                    // is first created.
                    marvisManager.start(marvisPassiveTestInterval, marvisActiveTestInterval, maxSavedResultsSizeInKB);
                }
                Log.d(TAG, "MarvisSDK: Marvis Manager initiated and Started (only if not yet)");
            }

            if (locationEnabled) {
                if (mistRestApiManager == null) {
                    // The producer is passed as it is at this moment. If initWebSocket has not run
                    // yet, the REST manager receives null.
                    mistRestApiManager = new MistRestApiManager(webSocketManagerProducer, MSTCentralManager.this);
                    mistRestApiManager.setRestListener();
                }
                if (mistBeaconManager == null) {
                    // A window below 1 uses the constructor without a window, and
                    // shouldSendRawRSSIs is then not passed at all.
                    if (beaconSlidingWindow >= 1)
                        mistBeaconManager = new MistBeaconManager(MSTCentralManager.this, context, sdkName, sdkName, MSTCentralManager.this, getBatteryUsage(), beaconSlidingWindow, shouldSendRawRSSIs);
                    else
                        mistBeaconManager = new MistBeaconManager(MSTCentralManager.this, context, sdkName, sdkName, MSTCentralManager.this, getBatteryUsage());
                    mistBeaconManager.defaultAPHUUID = this.defaultAPHUUID;
                } else {
                    mistBeaconManager.stop();
                    mistBeaconManager.setBatteryUsage(getBatteryUsage());
                }
                mistBeaconManager.start();
                // Applied after start(), so the flag takes effect once scanning is already
                // running.
                mistBeaconManager.isDataCollectionOn = isDataCollectionOn;
                // An empty or null list is not pushed, so the beacon manager keeps whatever list
                // it had before.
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
            // Exceptions are swallowed, and logged only while ERROR is set. A failure partway
            // leaves the managers created so far in place.
            if (ERROR)
                MistLog.e(tag, "Exception in  initiateManagers" + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    private void startMistSensorManager() {
        if (mistSensorManager == null) {
            // A rate of zero or below falls back to the constructor without a rate.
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
            // All of this runs only while no producer exists. Changing environment after the first
            // call has no effect on the endpoint or topics.
            if (webSocketManagerProducer == null) {


                // These defaults stay when no branch matches. wifiTopic and assetsTopic are not
                // set here, so an unmatched environment, as well as D and K, leaves them as they
                // were.
                hostUri = "wss://ws-prod.example:443/ws";
                topic = "mobile-client-production";
                logTopic = "mobile-logs-production";

                // Matching is by prefix, so "Prod" or "PX" picks the same branch as "P", and the
                // first matching branch wins. Prefixes are case-sensitive: "p" matches only as the
                // whole string, and "prod" matches nothing.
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
                // Unlike the branches above, walkToolTopic is set only for an exact one-letter
                // environment. "Prod" gets endpoint and topics but leaves walkToolTopic unchanged.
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

            // The thread and handler are created once and reused. Each call posts one more delayed
            // task, so two calls schedule two runs.
            if (sendMarvisMethodHandlerThread == null) {
                sendMarvisMethodHandlerThread = new HandlerThread("sendMarvisMethodHandlerThread");
                sendMarvisMethodHandlerThread.start();
            }

            if (sendMarvisMethodHandler == null) {
                sendMarvisMethodHandler = new Handler(sendMarvisMethodHandlerThread.getLooper());
            }

            // postDelayed takes milliseconds, so marvisSendInterval is read as ms.
            sendMarvisMethodHandler.postDelayed(sendMarvisMethodTask, marvisSendInterval);

        } catch (Exception e) {
            Log.e(TAG, "Starting Marvis Send loop failed.");
        } finally {
            lock.unlock();
        }

    }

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

            // The first send runs 950 ms after this call. Repeat calls each queue another run on
            // the same thread.
            sendMethodHandler.postDelayed(sendMethodTask, 950L);
        } catch (Exception e) {
            if (ERROR)
                MistLog.e(tag, "Exception in  startServicesAndUpdate" + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    private String getMarvisTopic() {
        // Only the first character counts, and case matters. D, K and any other letter give an
        // empty topic. An empty environment throws from charAt(0).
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

    private void getLinearAcceleration() {
        try {

            if (mistSensorManager != null && mistSensorManager.isSensorCollectionOn() &&
                    currentDateTime != null) {

                if (mistSensorManager != null) {
                    try {
                        lock.lock();
                        updatedLinearAcceleration = mistSensorManager.getSensorInformation();
                        // A null from the sensor manager becomes an empty array, so readers never
                        // see null. When collection is off or currentDateTime is null, the
                        // previous value is kept.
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

    private void getMagneticHeading() {
        try {
            lock.lock();
            updatedMagneticHeading = new JSONArray();
            // The pending headings are handed over and updatedHeading is reset, so each batch is
            // taken only once.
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
                tempBeaconInfo = mistBeaconManager.getBeaconInformation();
                if (mstCentralManagerIndoorOnlyListener != null) {
                    // Both listeners get the same beacon array, each with its own timestamp.
                    mstCentralManagerIndoorOnlyListener.onBeaconDetected(tempBeaconInfo, new Date());
                }
                if (mstCentralManagerListener != null) {
                    mstCentralManagerListener.onBeaconDetected(tempBeaconInfo, new Date());
                }
            }
            Log.v(TAG, "prepareData tempBeaconInfo ");

            // This local shadows the field. The packet is built before the dead-reckoning step,
            // which appends its results into it.
            JSONObject messageObject = preparePacketToSend(tempBeaconInfo);
            Log.v(TAG, "prepareData preparePacketToSend ");

            changeMapIfRequired();
            Log.v(TAG, "prepareData changeMapIfRequired ");

            calculateDeadReckoningEstimatesAndAppendResults(messageObject);
            Log.v(TAG, "prepareData calculateDeadReckoningEstimates ");

            publishCurrentDeadReckoningEstimates();
            Log.v(TAG, "prepareData END");

            // The cache and the field each get a copy made through toString, so neither shares the
            // object the steps above changed.
            addToNoInternetCache(new MessageObject(new JSONObject(messageObject.toString()), messageObject.optString("Date")));
            this.messageObject = new JSONObject(messageObject.toString());

        } catch (Exception e)
        {
            Log.e(TAG, "Exception in prepareData" + e.getMessage());
        }
    }

    String getOrgNamespace() {
        return orgNamespace;
    }

    /**
     * sendMarvis data to Mist cloud
     */
    private void sendMarvis() {
        // marvisManager is dereferenced without a check, so this requires initiateManagers to have
        // run with marvisEnabled.
        marvisData = marvisManager.getMarvisData();

        if (checkInternetConnection()) {
            try {
                Log.d(TAG, "MarvisSDK: checkInternetConnection true (date: "+Utils.getDateString()+" )");
                if (marvisData != null) {
                    if (isConnected) {
                        Log.d(TAG, "MarvisSDK: isConnected true ");
                        sendMarvisData();
                    } else {
                        reconnectConnection();
                        Log.d(TAG, "MarvisSDK: Attempting to reconnect ");
                        // isConnected is read again straight after reconnectConnection. If it is
                        // still false, the data is saved rather than sent.
                        if (isConnected)
                            sendMarvisData();
                        else {
                            Log.d(TAG, "MarvisSDK: Saving Marvis Data (Has internet connection but no connection to Mist)");
                            // marvisData is cleared only when the save succeeds. Otherwise it is
                            // replaced by the next getMarvisData call anyway.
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

            // Cleared while offline, so the next online pass is not treated as an already started
            // connection.
            isConnectionToWebSocketInitated = false;
            Log.d(tag, "MarvisSDK: Connection to websocket is " + (isConnected ? "Up" : "Down"));

            // Stamped only when still null, so the reported downtime counts from the first offline
            // pass, not the latest one.
            if (lastInternetDown == null) {
                lastInternetDown = new Date();
            }

            if (mstCentralManagerDebugListener != null) {
                // The milliseconds are divided as longs before widening to double, so the count is
                // whole seconds. For example, 2500 ms reports 2.0.
                double d1 = (new Date().getTime() - lastInternetDown.getTime()) / 1000;
                mstCentralManagerDebugListener.onNoInternetCountUpdated(d1);
            }
        }
    }

    private void sendMarvisData() {
        try {
            JSONObject marvisDataObject = new JSONObject();
            // On environments where getMarvisTopic has no case, Topic is an empty string.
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

            // seqNum is read, not advanced, here.
            webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(marvisDataObject), seqNum.get(), webSocketCounter, Utils.getDateString());
            marvisData = null;
            // Saved results are deleted only after sendCompressedData returns without throwing. On
            // an exception both they and marvisData are kept for the next attempt.
            if (pastResults != null) {
                marvisManager.deleteSavedResults();
            }
        } catch(Exception e){
            Log.e(TAG, "Exception in sendMarvis stacktrace is " + e.getStackTrace());
        }
    }

}
