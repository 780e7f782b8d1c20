package com.dranotia.android;

import android.util.Log;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.MessageObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central hub that receives websocket, REST, beacon, sensor and virtual beacon callbacks. It holds
 * outgoing messages in a queue while the socket is down and replays them on the next connect.
 */
public class MSTCentralManager
    implements MistNVWebSocketListener,
    MistRestApiQueryResponseListener,
    MistBeaconManagerListener,
    MistCommonManagerListener,
    MistSensorManagerListener,
    MistVirtualBeaconListener
{

  // Tags and log levels for debugging
  private static final String TAG;
  protected static String tag;
  public static boolean ERROR;
  public static boolean WARN;
  public static boolean INFO;
  public static boolean DEBUG;
  public static boolean VERBOSE;

  // queue of message to be sent when there's no internet connection available
  private volatile ArrayBlockingQueue<MessageObject>
      messageObjectBlockingQueue;
  // When true, messages are only queued instead of being sent
  private volatile boolean queueOnly = true;
  /**
   * Sequence number for outgoing messages. onConnected resets it to 1 once any queued messages
   * have been replayed.
   */
  private volatile AtomicLong seqNum;

  // List of VBLE minors keyed by UUID and major
  private HashMap<String, HashMap<Integer, Integer[]>>
      vBLEList;

  // Event listener
  private MSTCentralManagerListener mstCentralManagerListener;
  private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
  private MSTCentralManagerDebugListener mstCentralManagerDebugListener;

  // AppMode
  private AppMode appMode;
  // Background State
  private BackgroundState backgroundState;
  // Starting point while sending
  private long sendStart;
  // Count of messages sent in the background
  private int backgroundSendCounter;
  // Set once the websocket has disconnected
  private boolean isReconnect;
  private boolean isFirstTime;
  // Counter for websocket client
  private long webSocketCounter;
  private MistNVWebSocketManager webSocketManagerProducer;
  private volatile boolean isConnected;
  private boolean isConnectionUnderway;
  private int numMessageSentWithNoResponseCounter;
  // Mist Beacon Manager
  private MistBeaconManager mistBeaconManager;
  private MistCommonManager mistCommonManager;
  MistLoggingMetricsHub mistLoggingMetricsHub;
  private MistRestApiManager mistRestApiManager;
  private volatile boolean isConnectionToWebSocketInitated;
  // Mist Virtual Beacon Manager
  private MistVirtualBeaconManager mistVirtualBeaconManager;
  private long noBeaconsHeard;
  private boolean didGetBeacons;
  private final String orgId;
  private String beaconsNotOnMap;
  private String mapIdFromLEResult = null;
  private String[] siteIdArray;
  private volatile boolean isMapRequested;
  /**
   * Set from the number of sites in the first sites response whose count is above zero.
   * onSitesQuery only sets it while it is still zero or below.
   */
  private volatile AtomicInteger numOfSites;
  /**
   * Counts down once per onMapQuery call. At zero or below, the debug listener receives the full
   * map cache.
   */
  private volatile AtomicInteger numOfSitesRemaining;
  // Map IDs
  private ArrayList<String> mapIDCache;
  // Map cache
  private JSONArray mapCache;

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
    // Replay messages buffered while offline. queueOnly stays true during the drain, so new
    // messages are queued instead of being sent in between the replayed ones.
    if (messageObjectBlockingQueue != null && messageObjectBlockingQueue.size() > 0) {
      queueOnly = true;
      while (messageObjectBlockingQueue.size() > 0) {
        // A null result is skipped, and the loop continues while the queue still has entries.
        JSONObject dataFromNoInternet = addFlagToRequestsInCache(popFromNoInternetCache());

        if (dataFromNoInternet != null) {
          // Stays 0 if the stored message has no "TimeMs" value.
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
          // Replayed messages carry the connection counter from before the increment below, and
          // use the old sequence counter.
          webSocketManagerProducer.sendCompressedData(
              MistCompression.getCompressedStream(dataFromNoInternet),
              seqNum.get(), webSocketCounter,
              true, messageTimestampMs, dataFromNoInternet.optString("Date"));
          seqNum.incrementAndGet();
        }
      }
      queueOnly = false;
      if (messageObjectBlockingQueue == null) {
        messageObjectBlockingQueue = new ArrayBlockingQueue<>(60);
      }
    } else
      queueOnly = false;

    // A new connection in background mode restarts the background send window from zero.
    if (appMode == AppMode.BACKGROUND) {
      backgroundState = BackgroundState.Sending;
      backgroundSendCounter = 0;
      sendStart = 0;
    }

    numMessageSentWithNoResponseCounter = 0;
    // Reset after the replay, so the first live message of this connection is numbered 1.
    seqNum = new AtomicLong(1);
    noBeaconsHeard = 0;
    webSocketCounter++;
    // isReconnect is set by onDisconnected. isFirstTime is therefore true only until the first
    // disconnect has happened.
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
    Log.e(TAG, "WebSocket  onDisconnected " + closeCode + " :" + closeMessage);
    // The producer is closed explicitly before the state is marked disconnected.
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
    // From here on, outgoing messages are only queued until onConnected drains them.
    queueOnly = true;

    if (DEBUG)
      MistLog.d(tag, "Disconnected from " + "Mist Systems" + " " + closeMessage
          + " Code" + closeCode);
    // Both 999 and 998 mean a failed websocket ping. 998 is logged under the health check tag.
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
    // Unlike onDisconnected, this neither notifies listeners nor sets isReconnect.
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
    Log.v(TAG, "WebSocket  onLocationResponse");
    // Only replies containing "ReplyPath" are passed to the common manager. A sequence number of
    // -1 or lower means there is no request to match.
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
        // A missing or non-boolean "Empty" field throws, so the debug listener is not called for
        // that message.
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
    // A null result means the text is not a notification. It is only logged and no listener is
    // called.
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
        // The virtual beacon manager gets the raw message, not the parsed notification.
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
        // JSONObject.get throws for a missing "id". The catch below then leaves that slot null and
        // moves on to the next site.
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

    // Cleared before a new map request, so a stale map ID is not used against freshly requested
    // maps.
    mapIdFromLEResult = null;
    isMapRequested = true;
    mistRestApiManager.sendMapsQuery(siteIdArray);

    // Synchronized so that concurrent site responses do not both initialise the counters. Example:
    // 3 sites give numOfSites 3 and remaining 3, and the third onMapQuery reports all maps.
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

    if (vBLEList == null)
      vBLEList = new HashMap<>();
    // The filter manager receives the complete beacon lists before the per-beacon parsing below.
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


          // Minors are merged per UUID and major without duplicates, keeping existing order.
          // Example: a stored [1, 2] plus new [2, 3] becomes [1, 2, 3].
          if (vBLEList.containsKey(uuid)) {
            HashMap<Integer, Integer[]> indvVBLEList = vBLEList.get(uuid);

            if (indvVBLEList != null && indvVBLEList.containsKey(major)) {
              Integer[] minorsList = indvVBLEList.get(major);
              ArrayList minorsArrayList = new ArrayList<Integer>(Arrays.asList(minorsList));
              // A beacon without "minors" adds nothing to an existing entry.
              for (int j = 0; j < (minors != null ? minors.length() : 0); j++) {
                Integer minor = minors.getInt(j);
                if (!minorsArrayList.contains(minor))
                  minorsArrayList.add(minor);
              }
              Integer[] minorsModified = (Integer[]) minorsArrayList
                  .toArray(new Integer[minorsArrayList.size()]);
              indvVBLEList.put(major, minorsModified);
            } else {
              // The array is sized from minors, so when minors is null the length is 0 and minors
              // is never read.
              for (int k = 0; k < minorsArray.length; k++) {
                minorsArray[k] = minors.getInt(k);
              }
              // A null indvVBLEList cannot reach here, because containsKey(uuid) was true and only
              // non-null maps are stored.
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
      // The beacon manager receives the same map instance that later responses keep modifying.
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
    // Decremented before caching, so the call that brings the count to zero reports a cache that
    // already includes its own maps.
    numOfSitesRemaining.decrementAndGet();
    if (DEBUG)
      MistLog.d(tag, "onMapQuery: " + allMaps);
    updateMapCache(allMaps);
    // Every later call also reports once the count is at or below zero.
    if (numOfSitesRemaining.get() <= 0 && mstCentralManagerDebugListener != null) {
      mstCentralManagerDebugListener.didReceivedAllMaps(mapCache, new Date());
    }

    extractMapIDList();
    getMapDetailsFromCache();
  }

  // Adds the ID of every cached map to the map ID list
  private void extractMapIDList() {
    // Each call appends the ID of every cached map, without checking for IDs already in the list.
    if (mapIDCache == null)
      mapIDCache = new ArrayList<>();

    for (int j = 0; j < mapCache.length(); j++) {
      try {
        JSONObject map = mapCache.getJSONObject(j);
        String mapID = "";
        // "ID" takes precedence over "id". A map with neither adds nothing, but is still logged
        // with an empty ID.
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

  private void updateMapCache(final JSONArray allMaps) {
    if (mapCache == null) {
      if (DEBUG) {
        MistLog.v(tag, "Map cache is null");
      }
      // The first response becomes the cache itself, not a copy. Later merges change that same
      // JSONArray.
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
          // Maps are matched by "id", ignoring case. Entries without "id" never match and are
          // appended as new maps.
          if (map.has("id") && mapToUpdate.has("id")) {
            if (map.getString("id")
                .equalsIgnoreCase(mapToUpdate.getString("id"))) {
              // The old entry is removed and the new one appended, so updated maps move to the end
              // of the cache.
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

}
