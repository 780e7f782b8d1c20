package com.dranotia.android;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.MessageObject;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistNVWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener,
  MistCommonManagerListener, MistSensorManagerListener, MistVirtualBeaconListener {

  private static final String TAG;

  MistLoggingMetricsHub mistLoggingMetricsHub;

  private final String orgId;

  private final String orgSecret;

  private String environment = null;

  private MistNVWebSocketManager webSocketManagerProducer;

  private static volatile boolean shouldSend = false;

  private volatile boolean isConnected = false;

  private int numMessageSentWithNoResponseCounter = 0;

  private boolean isSmoothingOn;
  private boolean isSending = false;

  private SimpleDateFormat df;

  private Date currentDateTime;
  private long currentTimeInMilliseconds;
  private boolean shouldSendMetricsNow;


  //Beacon Filtering Logic
  private long noBeaconsHeard = 0L;
  private String beaconsNotOnMap;

  private double sendDurationInBackgroundInMins;
  private BackgroundState backgroundState;
  private long sendStart;
  private long restStart;
  private boolean shouldStopAndDisconnect = false; //Flag used to stop and disconnect from the cloud

  //Beacon Information
  private int beaconSlidingWindow;
  private boolean shouldSendRawRSSIs;

  public static boolean ERROR = false;
  public static boolean DEBUG = false;

  protected static String tag;

  private String topic;
  private String logTopic;

  private final String mistUUID;

  private volatile ArrayBlockingQueue<MessageObject> messageObjectBlockingQueue;

  private double appModifiedLocationX;
  private double appModifiedLocationY;
  private boolean didAppModifiedLocationXY;

  private LatLng appModifiedLocationLatLong;


  private MSTMap mstMap;
  private LatLng mapOrigin;

  private MSTCentralManagerListener mstCentralManagerListener;

  private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;

  private MSTCentralManagerDebugListener mstCentralManagerDebugListener;

  private MistBeaconManager mistBeaconManager;

  private final Lock lock;

  private HashMap<String, Integer> requestInTimeIntsHistoric;

  private volatile BatteryUsage batteryUsage;

  public boolean marvisEnabled = false;
  public boolean locationEnabled = false;
  private MarvisManager marvisManager;
  public  long maxSavedResultsSizeInKB;


  public void setMarvisMaxSavedResultsSizeInKB(long maxSavedResultsSizeInKB) {
    this.maxSavedResultsSizeInKB = maxSavedResultsSizeInKB;
    // The value is always stored, but it reaches marvisManager only if one already exists.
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

  private AppMode appMode;

  public String getEnvironment() {
    return environment;
  }

  public void setEnvironment(String env) {
    this.environment = env;
  }

  public MSTCentralManager(Context context, String orgId, String orgSecret, int beaconSlidingWindow, boolean shouldSendRawRSSIs) {
    // The delegated constructor runs first. The window size and raw-RSSI setting are then assigned
    // over whatever it left.
    this(context, orgId, orgSecret);
    this.beaconSlidingWindow = beaconSlidingWindow;
    this.shouldSendRawRSSIs = shouldSendRawRSSIs;
  }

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

  public void updateBatteryLevel(double bl) {
    mistLoggingMetricsHub.updateBatteryLevel(bl);
  }

  public void updateSlidingWindowSize(int size) {
    // This is a no-op when no beacon manager exists, and the size is not stored here for later.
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

  public LatLng getMapOrigin() {
    // Returns null both when there is no map and when the map has no origin.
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

  private void sendMetrics(JSONObject deviceInformation, String date) {
    if (mistLoggingMetricsHub.shouldSendMetrics()) {
      if (date != null) {
        try {
          // The stats topic is the log topic with every "logs" replaced by "stats", for example
          // "x/logs/y" becomes "x/stats/y".
          deviceInformation.put("Topic", logTopic.replace("logs", "stats"));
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
          // Both baseline flags are cleared only after the send call returns. A JSONException
          // leaves them set, so the next metrics packet is still marked as Baseline.
          shouldSendMetricsNow = false;
          mistLoggingMetricsHub.shouldSendMetricsNow = false;
        } catch (JSONException e) {
          if (ERROR)
            MistLog.e(tag, "JSONException sendMetrics. " + e.getMessage());
        }

      }

      // The counter is reset whenever metrics were due, even when date is null and nothing was
      // sent.
      mistLoggingMetricsHub.metricsCounter = 0;
    }
  }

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

      // Logging is one-shot: the flag and the collected beaconsNotOnMap are cleared whenever
      // logging was due, whether or not the send happened.
      mistLoggingMetricsHub.shouldLoggingOccur = false;
      beaconsNotOnMap = null;
    }
  }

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
      // The lock is taken inside the try so the finally block releases it on every return path,
      // including the early return below.
      lock.lock();
      // The location is stored before the checks, so it is kept even when nothing is sent.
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
        // The on-demand topic is the client topic with "mobile-client" replaced by
        // "ondemand-location-zone".
        jsonObj.put("Topic", topic.replace("mobile-client", "ondemand-location-zone"));
        jsonObj.put("Type", "BLE");
        jsonObj.put("MapName", this.mstMap.mapId);
        jsonObj.put("Latitude", modifiedLocation.latitude);
        jsonObj.put("Longitude", modifiedLocation.longitude);
        JSONObject est = new JSONObject();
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
    // The XY values and the flag are stored even when the send below is skipped for lack of a
    // connection or map.
    this.appModifiedLocationX = appModifiedLocationX;
    this.appModifiedLocationY = appModifiedLocationY;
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
        // The formatter is built once and reused. Locale.US and UTC keep the output independent of
        // the device settings, and the trailing Z is a literal character, not a zone pattern.
        if (df == null) {
          df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
          TimeZone tz = TimeZone.getTimeZone("UTC");
          df.setTimeZone(tz);
        }
        Date now = new Date();
        long msDiffForLoggingTime = 0;
        // On the first packet there is no previous send time, so the reported interval is 0.
        if (currentDateTime != null) {
          msDiffForLoggingTime = now.getTime() - currentDateTime.getTime();
        }
        currentDateTime = now;
        currentTimeInMilliseconds = System.currentTimeMillis();

        provideSendRateForDebug(msDiffForLoggingTime);

        // Each helper writes its own keys into jsonObject. A JSONException in any of them skips
        // the remaining helpers and the beacon section.
        basicInformation(jsonObject, deviceInformation);
        backgroundInformation(jsonObject);
        checkIfDebugInfoToSend(jsonObject);

        getLinearAcceleration();

        getMagneticHeading();

        getSensorDataToSend(jsonObject);

        getMapDataToSend(jsonObject);

        getLatencyDataToSend(jsonObject);

        getAppModifiedLocationToSend(jsonObject);

        getTestDataToSendIfApplicable(jsonObject);

        if (mistBeaconManager != null && mistBeaconManager.isBeaconCollectionOn()) {
          //stop here if necessary
          if (appMode == AppMode.BACKGROUND && backgroundState == BackgroundState.Sending && sendStart > 0 && System.currentTimeMillis() - sendStart > (60 + 60 * sendDurationInBackgroundInMins) * 1000) {
            //should sleep and disconnect
            backgroundState = BackgroundState.Resting;
            // restStart is stamped at the same moment the state flips, so the resting period is
            // measured from the end of sending.
            restStart = System.currentTimeMillis();
            shouldStopAndDisconnect = true;
          }

          if (beaconInfo != null) {

            if (beaconInfo.length() > 0) {

              // Any round with at least one beacon resets the empty-round streak, so only
              // consecutive empty rounds count.
              noBeaconsHeard = 0;
            } else {
              noBeaconsHeard++;
            }

            //stop sending beacons after too many rounds without any
            if (noBeaconsHeard <= 20) {
              // Up to 20 consecutive empty rounds still send. From the 21st on, "Beacon" is forced
              // to an empty array and shouldSend is false until a beacon is heard again.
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
                // BeaconType and BeaconFrame are always present when beacons are sent, with an
                // empty string or an empty array when the manager has nothing.
                jsonObject.put("BeaconType", "");
              }
              if (beaconFrames != null) {
                jsonObject.put("BeaconFrame", beaconFrames);
              } else {
                jsonObject.put("BeaconFrame", new JSONArray());
              }
            } else {
              shouldSend = false;

              // The list is replaced rather than dropped, so the packet still carries a "Beacon"
              // key and the debug listener receives the empty array.
              beaconInfo = new JSONArray();
              jsonObject.put("Beacon", beaconInfo);
            }

            // The debug listener receives the list after onlyTopBeams has run on it.
            provideBeaconInfoForDebug(beaconInfo);
          } else {
            shouldSend = false;
            // A null beacon list counts as an empty round, so it advances both the send cutoff
            // above and the restart check below.
            noBeaconsHeard++;
            jsonObject.put("Beacon", new JSONArray());
          }

        } else {
          shouldSend = false;
          jsonObject.put("Beacon", new JSONArray());
        }

        //restart beacon collection every 20 rounds without beacons
        if (noBeaconsHeard > 0 && noBeaconsHeard % 20 == 0) {
          // This fires at 20, 40, 60... consecutive empty or null rounds. When beacon collection
          // is off the counter does not move, so no restart happens from this path.
          if (mistBeaconManager != null) {
            mistBeaconManager.restart();
          }
        }

      } catch (JSONException e) {
        if (ERROR)
          MistLog.e(tag, "JSON Extraction error while sending location request. " + e.getMessage());
      }

    } catch (Exception e) {
      // Any other exception is logged and the partly filled packet is still returned, so callers
      // never see an exception from this method.
      MistLog.e(TAG, "Exception while preparing paccket for sending. " + e.getMessage());
    }


    return jsonObject;
  }


  /**
   * Adds MessageObject to a blockingQueue to be sent to Mist cloud when there is intermittent loss of connection.
   * @param messageObject  MesageObject with packet to send and status code
   */
  private synchronized void addToNoInternetCache(MessageObject messageObject) {
    // The cache holds at most 60 entries. At the limit the oldest entry is removed and discarded
    // before the new one is added.
    if (messageObjectBlockingQueue.size() >= 60) {
      popFromNoInternetCache();
      messageObjectBlockingQueue.add(messageObject);
    } else {
      messageObjectBlockingQueue.add(messageObject);
    }
  }

  private synchronized JSONObject popFromNoInternetCache() {
    if (messageObjectBlockingQueue != null && messageObjectBlockingQueue.size() > 0) {
      // remove() takes the head of the queue, which is the oldest entry. The size check above
      // keeps it from throwing on an empty queue.
      MessageObject messageObject = messageObjectBlockingQueue.remove();
      if (messageObject != null) {
        return messageObject.getJsonObject();
      } else
        return null;
    } else {
      return null;
    }
  }

  private synchronized JSONObject addFlagToRequestsInCache(JSONObject jsonObject) {
    if (jsonObject != null) {
      try {
        // The cached object is changed in place and the same instance is returned. Null input or a
        // JSONException yields null.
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

}
