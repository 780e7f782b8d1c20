package com.dranotia.android;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistNVWebSocketListener, MistRestApiQueryResponseListener,
        MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener,
        MistVirtualBeaconListener {

    private final Lock lock;
    private volatile AtomicLong seqNum;
    private final String sdkName;
    private String sdkVersion;
    private String mapIdFromLEResult;
    private JSONObject leDotEstimate;
    private JSONObject drDotEstimate;
    private double drClientHeading;
    private double drOffsetHeading;
    private double lastX, lastY;
    private static String macAddr;
    private Date currentDateTime;
    private String clientName;
    private long currentTimeInMilliseconds;
    private MSTPoint relativeLocation;
    private static SharedPreferences sharedPref;
    private final String mistUUID;
    private static final String TAG;
    private double sendDurationInBackgroundInMins;
    private double restDurationInBackgroundInMins;
    private int backgroundSendCounter;
    private SimpleDateFormat df;
    private String topic;
    private MSTMap mstMap;
    private int compassOffset;
    private long mapChangeCounter;
    private long noInternet;
    private long noBeaconsHeard;
    private long totalRequests;
    private long totalResponses;
    private long webSocketCounter;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private boolean dDead;
    private boolean useOffset;
    private double appModifiedLocationX;
    private double appModifiedLocationY;
    private boolean didAppModifiedLocationXY;
    private LatLng appModifiedLocationLatLong;
    private AppMode appMode;
    private boolean isWriteDRResultEnabled;

    /**
     * This flag is static and is read and cleared by the DR estimate handler.
     */
    private static boolean isRecordingCompleted;

    private volatile boolean isStartRfRecordingInitiated;
    /**
     * This flag is static, so the first-DR-internals state is shared by all instances.
     */
    private static volatile boolean isFirstDRInternalData;
    private volatile boolean shouldSendDRInternalsAlways;

    protected static String tag;
    public static boolean DEBUG;
    public static boolean ERROR;


    Context context;

    /**
     * Copies selected parts of the local DR response into the outgoing packet j. A JSONException
     * stops processing but keeps whatever was already added to j.
     */
    private void calculateDeadReckoningEstimatesAndAppendResults(JSONObject j) {
        try {
            JSONObject respMsgObj = LocalCloud.getInstance().getDrEstimates(j);
            // The raw response is recorded before any of its fields are inspected.
            if (isWriteDRResultEnabled) {
                saveFile("dr_response_recording.txt", respMsgObj);
            }
            Log.i(TAG, respMsgObj != null ? respMsgObj.toString() : "respMsgObj is null");

            if (respMsgObj != null && respMsgObj.has("Sequence")) {
                j.put("Sequence", respMsgObj.getJSONObject("Sequence"));
            }
            // Besides checking the key is present, this rejects an explicit JSON null, whose
            // string form is "null", so a response with null estimates leaves the previous dot and
            // headings untouched.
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

                // Missing Snapped, Offset or Raw objects throw and abort the rest of the method,
                // while keys already copied into j stay there. A missing Heading yields NaN rather
                // than an exception.
                drClientHeading = drDotEstimate.getJSONObject("Snapped").optDouble("Heading");
                drOffsetHeading = respMsgObj.getJSONObject("LocationEstimates").getJSONObject("Offset").getJSONObject("Raw").optDouble("Heading");

                boolean motion = LocalCloud.getInstance().detectMotion();

                // The map decides which estimate drives the location dot
                if (mstMap != null) {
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

                // If mstMap is null, relativeLocation still holds the point from an earlier
                // response, and the motion flag is applied to that older point.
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
                // getString throws if Hash, State or StateLite is missing, which skips all
                // DRInternals handling for this response. An empty value is sent as "Empty".
                String hash = TextUtils.isEmpty(respMsgObj.getJSONObject("DRInternals").getString("Hash")) ? "Empty" : respMsgObj.getJSONObject("DRInternals").getString("Hash");
                String state = TextUtils.isEmpty(respMsgObj.getJSONObject("DRInternals").getString("State")) ? "Empty" : respMsgObj.getJSONObject("DRInternals").getString("State");
                String statelite = TextUtils.isEmpty(respMsgObj.getJSONObject("DRInternals").getString("StateLite")) ? "Empty" : respMsgObj.getJSONObject("DRInternals").getString("StateLite");

                JSONObject json = new JSONObject();

                // isFirstDRInternalData is static, so it is shared by every instance. The first
                // DRInternals sent after recording starts carries the full State. The flag is then
                // cleared, and later packets fall through to the StateLite branch below.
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

                // This runs after the branches above and reuses the same json object. When not
                // recording, it overwrites whatever they put, including the one-shot
                // recording-completed StateLite, with the full State.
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

    private void saveFile(String fileName, JSONObject drResultJson) {
        String dir = "";
        try {
            // If creating the folder throws, dir stays empty and the file path resolves to the
            // root of the filesystem.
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

            // The finally block closes the writer again, which covers the case where write throws
            // before this line is reached.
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
     * Each value set by the app is sent once and then cleared. Lat/Long takes precedence over X/Y.
     * With neither set, X and Y of -1 are sent so the ModifiedEstimate_App key is always present.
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
     * This replaces any Debug object already in j. That includes the one written by
     * basicInformation, which lacks NoInternet, Connection and Battery, so this call must come
     * after it.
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
     * On an exception the partly filled object is returned rather than null.
     */
    private JSONObject basicDeviceInfo() {
        JSONObject deviceInformation = null;
        try {
            deviceInformation = new JSONObject();
            deviceInformation.put("UniqueID", mistUUID);

            // The default is stored in the field, so later calls keep reporting "Anonymous" until
            // a name is set.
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
            // MAC is read from the stored preference, not from macAddr. A value fetched from the
            // device but not stored is therefore sent as an empty string.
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
     * The stored preference takes priority. The device is queried only when the preference is
     * empty.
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
     * Builds a new packet header with no site, org or map IDs. It differs from the overload below
     * in its TestID suffix.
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
        // HashKey and MistID carry the same UUID.
        j.put("SeqNum", seqNum);
        j.put("WebsocketNum", webSocketCounter);
        j.put("TotalReqs", totalRequests);
        j.put("TotalRsps", totalResponses);
        // The difference is the number of unanswered requests. For example, 10 requests and 7
        // responses give 3.
        System.out.println("Socket: TotalReqs: " + totalRequests + " TotalRsps: " + totalResponses + " ∆: " + (totalRequests-totalResponses));
        // Every header built also pushes the request and response counts to the debug listener.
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
     * Fills j in place and also adds site, org and map IDs. mstMap must be non-null here.
     */
    private void basicInformation(JSONObject j, JSONObject deviceInformation) throws JSONException {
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
        j.put("SiteID", mstMap.getSiteId());
        j.put("OrgId", getOrgId());
        j.put("MapId", mstMap.getMapId());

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
     * In background mode the remaining count is the send window in seconds minus the sends so far.
     * For example, 5 minutes gives 300, and after 120 sends 180.0 remains.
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
            // Leaving background mode resets the counter, so the next background session starts
            // with a full count.
            if (backgroundSendCounter > 0) {
                backgroundSendCounter = 0;
            }
        }
    }
}
