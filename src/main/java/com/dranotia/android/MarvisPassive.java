/*
 * Builds a one-shot JSON snapshot of the device's network state. It covers the connection type,
 * the registered cell's signal and identity, the current Wi-Fi link, and recent scan results for
 * the connected SSID, plus foreground and airplane-mode flags. getInstance creates one shared
 * instance and registers a scan-result receiver on its context; destroy unregisters it and drops
 * the instance. getPassiveTestsResult drives every step, and its order matters:
 * getWifiConnectionData stores the connected SSID in a static field that the scan filtering reads
 * next. A scan result is reported only if its computed time is newer than a value kept in shared
 * preferences, and that value moves to the current time after each scan payload is built.
 */
package com.dranotia.android;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains passive tests related to network connectivity such as Wifi & Cellular
 */

class MarvisPassive {

    public static final String TAG = MarvisPassive.class.getSimpleName();
    /**
     * Replaced with a fresh object on every getPassiveTestsResult call, so it always holds just
     * the latest snapshot.
     */
    JSONObject passiveTestsResult = new JSONObject();
    /**
     * Context given to the first getInstance call; every instance method reads from it, and
     * destroy unregisters the receiver from it.
     */
    Context context ;

    /**
     * Null before the first getInstance call and again after destroy, which lets the next
     * getInstance build and register a new instance.
     */
    private static MarvisPassive instance;
    /**
     * Quote-stripped SSID written by getWifiConnectionData and read by both scan filters. While it
     * is empty, no scan result matches, so every new result only raises the "other" count.
     */
    private static String connectedSSID = "";
    /**
     * Static list of new scan results for the connected SSID. checkForNewWifiScanData appends to
     * it and getPassiveTestsResult clears it, so entries persist across checks until a payload is
     * built.
     */
    private static ArrayList<ScanResult> latestScanResults = new ArrayList<ScanResult>();

    /**
     * Size of the whole cached scan list at the last check, before any filtering.
     */
    private static Integer unfilteredWiFiScanDataCount = 0;
    /**
     * Number of results newer than the saved timestamp that belong to a different SSID; reset to
     * zero at the start of each check.
     */
    private static Integer newOtherScanResultsCount = 0;

    /**
     * Upper bound on the number of entries placed in the WiFiScanData array; stronger signals are
     * kept first.
     */
    private static final int defaultMaxWifiScanResults = 16;
    /**
     * Shared-preferences key holding the epoch-millisecond cut-off for scan results already
     * reported.
     */
    private static final String LAST_SCAN_RESULT_INCLUDED_IN_PAYLOAD = "lastSCanResultIncludedInPayload";
    /**
     * Value placed under a key when the running Android version lacks the API for it, so the key
     * set stays the same on every version.
     */
    private static final String UNAVAILABLE_IN_ANDROID_SDK = "IncompatibleWithAndroidVersion";

    /**
     * Create dedicated instance to not create duplicates
     * @param context Application context
     */
    private MarvisPassive(Context context) {
        this.context = context;
        // Called here only to set connectedSSID before any scan check runs; the returned JSON is
        // discarded.
        getWifiConnectionData(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The registration lasts until destroy, which unregisters it from this same context.
        context.registerReceiver(wifiScanReceiver, intentFilter);
    }

    /**
     * Get Singleton instance to avoid duplicates
     * @param context    Application context
     * @return The shared instance
     */
    public static synchronized MarvisPassive getInstance(Context context) {
        // The static synchronized method locks on the class, so two concurrent first calls still
        // create just one instance. Later calls ignore their context argument.
        if (instance == null) {
            instance = new MarvisPassive(context);
        }

        return instance;
    }

    /**
     * Unregisters the scan receiver and releases the shared instance
     */
    public synchronized void destroy() {
        if (context != null) {
            context.unregisterReceiver(wifiScanReceiver);
        }
        // Clearing the static reference means the next getInstance call builds a new instance and
        // registers the receiver again.
        instance = null; //we are done with this instance
    }

    BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            intent.getBooleanExtra(
                    WifiManager.EXTRA_RESULTS_UPDATED, false);
        }
    };

    /**
     * Get network connectivity related tests result in a Json Format
     * @return Json Format result
     */
    public JSONObject getPassiveTestsResult() {
        try {
            // A new object per call, so keys from a previous snapshot never carry over.
            passiveTestsResult = new JSONObject();

            // As shown, getConnectionType returns "" for a connected network that is neither
            // mobile nor Wi-Fi, and that empty string is stored as is.
            String connectionType = MarvisPassive.getConnectionType(context);
                if(connectionType != null){
                    passiveTestsResult.put("ConnectionType", connectionType);
                } else {
                    passiveTestsResult.put("ConnectionType", "Unavailable");
                }

            // A null result (the cell list could not be read) becomes "Unavailable". An empty
            // object, from a null list or no registered cell, is stored as {}.
            JSONObject cellularDataJson = getCellularData(context);
                if(cellularDataJson != null) {
                    passiveTestsResult.put("CellularData", cellularDataJson);
                } else {
                    passiveTestsResult.put("CellularData", "Unavailable");
                }

            // Must run before getWifiScanData because it refreshes connectedSSID, which decides
            // which scan results are kept.
            JSONObject wifiConnectionDataJson = getWifiConnectionData(context);
                if(wifiConnectionDataJson != null) {
                    passiveTestsResult.put("WiFiConnectionData", wifiConnectionDataJson);
                } else {
                    passiveTestsResult.put("WiFiConnectionData", "Unavailable");
                }

            JSONArray wifiDataJSON = getWifiScanData(context);
                if(wifiDataJSON != null) {
                    passiveTestsResult.put("WiFiScanData", wifiDataJSON);
                    // Clearing only after the array is built means each payload carries the
                    // results gathered since the previous payload, and the next check starts from
                    // an empty list.
                    latestScanResults.clear();
                } else {
                    passiveTestsResult.put("WiFiScanData", "Unavailable");
                }

            // Both counts were set by the checkForNewWifiScanData run inside getWifiScanData, so
            // they describe the same scan as WiFiScanData.
            passiveTestsResult.put("NewOtherWiFiScanDataCount", newOtherScanResultsCount);
            passiveTestsResult.put("UnfilteredWiFiScanDataCount", unfilteredWiFiScanDataCount);
            // Stored as the strings "true"/"false" rather than JSON booleans; BackgroundMode is
            // the inverse of the foreground check.
            passiveTestsResult.put("BackgroundMode", isAppInForeground(context) ? "false" : "true");
            passiveTestsResult.put("AirplaneModeOn", isAirplaneModeOn(context) ? "true" : "false");
            passiveTestsResult.put("Timestamp", Utils.getDateString());

            Log.d(TAG,"MarvisSDK: getPassiveTestsResult() - 1 test");
        } catch (JSONException e) {
            Log.e(TAG ,"JSONException getting basic device information");
        }

        return passiveTestsResult;
    }

    /**
     * Checks whether app is in foreground
     * @param context   Context of the application
     * @return True if App in foreground , False if not in foreground
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        // A null process list is treated as background.
        if (appProcesses == null) {
            return false;
        }
        
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess: appProcesses) {
            // Only a process whose name equals the package name and whose importance is exactly
            // IMPORTANCE_FOREGROUND counts. Lower levels, such as a visible but not foreground
            // process, report background.
            if ( (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) && appProcess.processName.equals(packageName) ) {
                return true;
            }
        }
        return false;
    }
    

    /**
     * Gets the network connection type
     * @param context    Current user's application context
     * @return Network connection type, empty if connected to another network type, "NoConnection" if not connected
     */
    static String getConnectionType(Context context) {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // A missing service and a missing active network both end in "NoConnection".
      NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;

        if (activeNetwork != null && activeNetwork.isConnected() &&
                activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "Cellular";
        }

        else if (activeNetwork != null && activeNetwork.isConnected() &&
                activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
              return "WiFi";
        }

        else if (activeNetwork != null && activeNetwork.isConnected()) {
            // Reached only when connected over a transport other than mobile or Wi-Fi, such as
            // Ethernet.
            return "";
        }

        else {
            return "NoConnection";
        }
    }

    /**
     * Checks whether airplane mode is turned on or not
     * @param context   Current user's application context
     * @return          True -> Airplane mode on
     */
    private boolean isAirplaneModeOn(Context context) {
        // Before API 17 the airplane flag lives in Settings.System; from 17 on it lives in
        // Settings.Global. An absent setting defaults to 0, meaning off.
        return Build.VERSION.SDK_INT < 17 ? Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0 : Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Get signal strength and identity of the registered cellular network
     * @param context   Current user's application context
     * @return  JSONObject of all Cellular related values, null if cell info can't be read
     */
    private static JSONObject getCellularData(Context context) throws SecurityException {
        JSONObject cellularData = new JSONObject();

        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        List<CellInfo> cellInfo;
        try {
            // Returning null from either catch makes the caller record "Unavailable" instead of an
            // empty object.
            cellInfo = tel.getAllCellInfo();
        } catch (SecurityException e) { //getAllCellInfo() call REQUIRES PERMISSIONS: android.permission.ACCESS_FINE_LOCATION :
            Log.d(TAG,"MarvisSDK: getCellularData() SecurityException (check ACCESS_FINE_LOCATION ): " + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.d(TAG,"MarvisSDK: getCellularData() Exception: " + e.getMessage());
            return null;
        }

        // Null is treated as "no cells" and yields an empty object, not null.
        if(cellInfo == null){
            return cellularData;
        }

        // Each registered cell writes into the same object, so with more than one registered cell,
        // later cells overwrite the keys they share with earlier ones.
        for (int i = 0; i < cellInfo.size(); i++) {
            if (cellInfo.get(i).isRegistered()) { //Look for Registered Cellular Network
                try {
                    if (cellInfo.get(i) instanceof CellInfoWcdma) {
                        cellularData.put("Type", "WCDMA");
                        CellSignalStrengthWcdma cellSignalStrengthWcdma = ((CellInfoWcdma) cellInfo.get(i)).getCellSignalStrength();
                        cellularData.put("AsuLevel", cellSignalStrengthWcdma.getAsuLevel());
                        cellularData.put("RSSI", cellSignalStrengthWcdma.getDbm());
                        cellularData.put("Level", cellSignalStrengthWcdma.getLevel());

                        CellIdentityWcdma cellIdentityWcdma = ((CellInfoWcdma) cellInfo.get(i)).getCellIdentity();
                        cellularData.put("CellCID", cellIdentityWcdma.getCid());
                        // Before Android P the identity classes lack these getters, so -1 and the
                        // placeholder string keep both keys present.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // Integer.valueOf parses the operator's MCC+MNC digit string, e.g.
                            // "310260" becomes 310260. A null or non-numeric value throws; the
                            // generic catch logs it and keeps the keys already put for this cell.
                            cellularData.put("CellOperatorNumber", Integer.valueOf(cellIdentityWcdma.getMobileNetworkOperator()));
                            cellularData.put("CellOperatorNameShort", cellIdentityWcdma.getOperatorAlphaShort());
                        } else {
                            cellularData.put("CellOperatorNumber", -1);
                            cellularData.put("CellOperatorNameShort", UNAVAILABLE_IN_ANDROID_SDK);
                        }
                    } else if (cellInfo.get(i) instanceof CellInfoGsm) {
                        cellularData.put("Type", "GSM");
                        CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm) cellInfo.get(i)).getCellSignalStrength();
                        cellularData.put("AsuLevel", cellSignalStrengthGsm.getAsuLevel());
                        cellularData.put("RSSI", cellSignalStrengthGsm.getDbm());
                        cellularData.put("Level", cellSignalStrengthGsm.getLevel());

                        CellIdentityGsm cellIdentityGsm = ((CellInfoGsm) cellInfo.get(i)).getCellIdentity();
                        cellularData.put("CellID", cellIdentityGsm.getCid());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            cellularData.put("CellOperatorNumber", Integer.valueOf(cellIdentityGsm.getMobileNetworkOperator()));
                            cellularData.put("CellOperatorNameShort", cellIdentityGsm.getOperatorAlphaShort());
                        } else {
                            cellularData.put("CellOperatorNumber", -1);
                            cellularData.put("CellOperatorNameShort", UNAVAILABLE_IN_ANDROID_SDK);
                        }

                    } else if (cellInfo.get(i) instanceof CellInfoLte) {
                        cellularData.put("Type", "LTE");
                        CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte) cellInfo.get(i)).getCellSignalStrength();
                        cellularData.put("AsuLevel", cellSignalStrengthLte.getAsuLevel());
                        cellularData.put("RSSI", cellSignalStrengthLte.getDbm());
                        cellularData.put("Level", cellSignalStrengthLte.getLevel());

                        CellIdentityLte cellIdentityLte = ((CellInfoLte) cellInfo.get(i)).getCellIdentity();
                        cellularData.put("CellID", cellIdentityLte.getCi());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            cellularData.put("CellOperatorNumber", Integer.valueOf(cellIdentityLte.getMobileNetworkOperator()));
                            cellularData.put("CellOperatorNameShort", cellIdentityLte.getOperatorAlphaShort());
                        } else {
                            cellularData.put("CellOperatorNumber", -1);
                            cellularData.put("CellOperatorNameShort", UNAVAILABLE_IN_ANDROID_SDK);
                        }

                    } else if (cellInfo.get(i) instanceof CellInfoCdma) {
                        cellularData.put("Type", "CDMA");
                        CellSignalStrengthCdma cellSignalStrengthCdma = ((CellInfoCdma) cellInfo.get(i)).getCellSignalStrength();
                        cellularData.put("AsuLevel", cellSignalStrengthCdma.getAsuLevel());
                        cellularData.put("RSSI", cellSignalStrengthCdma.getDbm());
                        cellularData.put("Level", cellSignalStrengthCdma.getLevel());

                        CellIdentityCdma cellIdentityCdma = ((CellInfoCdma) cellInfo.get(i)).getCellIdentity();
                        // CDMA has no single cell id here, so the network id goes under CellID and
                        // the operator number is always -1.
                        cellularData.put("CellID", cellIdentityCdma.getNetworkId());
                        cellularData.put("CellOperatorNumber", -1);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            cellularData.put("CellOperatorNameShort", cellIdentityCdma.getOperatorAlphaShort());
                        } else {
                            cellularData.put("CellOperatorNameShort", UNAVAILABLE_IN_ANDROID_SDK);
                        }

                    }
                } catch (JSONException e) {
                    Log.e(TAG ,"JSONException getting basic device information");
                } catch (Exception e) {
                    Log.e(TAG ,"Exception occurred in getting Cell Data. ", e.fillInStackTrace());
                }

            }

        }

        return cellularData;
    }

    /**
     * Get Wifi signal strength from 0 to 100
     * @param context   Current user's application context
     * @return Wifi Signal value
     */
    private static String getWifiSignalStrength(Context context){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // With 100 levels, calculateSignalLevel returns 0 to 99, and the value is returned as a
        // decimal string.
        int wifiSignalLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 100);
        return String.valueOf(wifiSignalLevel);
    }

    /**
     * Get all connected Wifi network related data
     * @param context   Current user's application context
     * @return  JSONObject of all connected Wifi related values
     */
    private static JSONObject getWifiConnectionData(Context context){
        JSONObject wifiData = new JSONObject();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        try {
            wifiData.put("BSSID", wifiInfo.getBSSID());
            // Same 0–99 scale as getWifiSignalStrength; the raw dBm value is stored separately
            // under RSSI.
            wifiData.put("SignalStrength", WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100));
            wifiData.put("LinkSpeed", wifiInfo.getLinkSpeed());

            // Rx/Tx speeds need API 29 and maximum supported speeds need API 30; older versions
            // get -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                wifiData.put("RxLinkSpeed", wifiInfo.getRxLinkSpeedMbps());
                wifiData.put("TxLinkSpeed", wifiInfo.getTxLinkSpeedMbps());
            } else {
                wifiData.put("RxLinkSpeed", -1);
                wifiData.put("TxLinkSpeed", -1);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                wifiData.put("MaxSupportedRx", wifiInfo.getMaxSupportedRxLinkSpeedMbps());
                wifiData.put("MaxSupportedTx", wifiInfo.getMaxSupportedTxLinkSpeedMbps());
            } else {
                wifiData.put("MaxSupportedRx", -1);
                wifiData.put("MaxSupportedTx", -1);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                wifiData.put("Frequency", wifiInfo.getFrequency());
            } else {
                wifiData.put("Frequency", UNAVAILABLE_IN_ANDROID_SDK);
            }

            wifiData.put("RSSI", wifiInfo.getRssi());

            String SSID = wifiInfo.getSSID();
            // getSSID usually wraps the name in double quotes, e.g. "\"Office\"" becomes Office.
            // The length check leaves a bare pair of quotes unchanged.
            if(SSID.length() > 2 &&
                    SSID.startsWith("\"") &&
                    SSID.substring(SSID.length() - 1, SSID.length()).equals("\"")) {
                SSID = SSID.substring(1, SSID.length() - 1); //Get actual SSID without " "
            }

            wifiData.put("SSID" ,SSID);
            // If an exception is thrown before this point, connectedSSID keeps its value from the
            // previous call.
            connectedSSID = SSID;

            wifiData.put("NetworkId", wifiInfo.getNetworkId());
            wifiData.put("SupplicantState" , wifiInfo.getSupplicantState().toString());



            int ip = wifiInfo.getIpAddress();

            @SuppressLint("DefaultLocale")
            String ipString = String.format(
                    "%d.%d.%d.%d",
                    (ip & 0xff),
                    (ip >> 8 & 0xff),
                    (ip >> 16 & 0xff),
                    (ip >> 24 & 0xff));

            wifiData.put("IP", ipString);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String wifiStandard = new String();
                // Maps the listed Wi-Fi standard codes to labels; any other code, including 2 and
                // 3, becomes ERRORVALUE.
                switch (wifiInfo.getWifiStandard()) {
                    case (0):
                        wifiStandard = "UNKNOWN";
                        break;
                    case (1):
                        wifiStandard = "LEGACY";
                        break;
                    case (4):
                        wifiStandard = "11N";
                        break;
                    case (5):
                        wifiStandard = "11AC";
                        break;
                    case (6):
                        wifiStandard = "11AX";
                        break;
                    default :
                        wifiStandard = "ERRORVALUE";
                        break;
                }

                wifiData.put("WifiStandard", wifiStandard);

            } else {
                wifiData.put("WifiStandard", UNAVAILABLE_IN_ANDROID_SDK);
            }

        } catch (JSONException e) {
            Log.e(TAG , "JSONException getting wifi connection information");
        } catch (Exception e) {
            Log.e(TAG ,"Exception occurred in getting WiFi Connection Data. ", e.fillInStackTrace());
        }

        return wifiData;
    }

    /**
     * Checks for new wifi scan data (newer than last scan data which was included in payload)
     * @param context   Current user's application context
     */
    private static void checkForNewWifiScanData(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Reads the last cached scan; it does not start a new scan.
        List<ScanResult> wifiList = wifiManager.getScanResults();

        // The counts restart at zero each call, but latestScanResults does not, so matching
        // results keep accumulating until getPassiveTestsResult clears the list.
        newOtherScanResultsCount = 0;
        unfilteredWiFiScanDataCount = wifiList.size();

        // Defaults to 0 when nothing has been saved yet, so on the first run every cached result
        // counts as new.
        Long lastScanResultTimeStamp = getLastScanResultIncludedInPayloadTimeStamp(context);

        for(ScanResult scanResult: wifiList) {
            // ScanResult.timestamp is microseconds since boot. For example, 5,000,000 µs becomes
            // 5,000 ms; with a current time of 1,000,000 ms and elapsedRealtime of 20,000 ms, the
            // boot offset is 980,000, giving 985,000.
            Long wifiScanTimeStamp = TimeUnit.MICROSECONDS.toMillis(scanResult.timestamp) + System.currentTimeMillis() - SystemClock.elapsedRealtime();  //Make real time stamp from uptime of device

            if(wifiScanTimeStamp > lastScanResultTimeStamp) {
                // The comparison ignores case, so "office" matches a connected SSID of "Office".
                if ((!connectedSSID.isEmpty() && scanResult.SSID.equalsIgnoreCase(connectedSSID))) { //connectedSSID is populated in getWifiConnectionData() function when fill wifi connection data in JSON
                    //Check Previously Connected SSID
                    latestScanResults.add(scanResult);
                } else {
                    newOtherScanResultsCount = newOtherScanResultsCount + 1;
                }
            }
        }

        Log.d(TAG,"MarvisSDK: wifiScanData Check For New -> Unfiltered Count: " + unfilteredWiFiScanDataCount + " Scan Data Count: " + latestScanResults.size() + " Others Count: " + newOtherScanResultsCount);

    }

    /**
     * Get newer Wifi scan results of the connected SSID
     * @param context   Current user's application context
     * @return   JSONArray of Wifi scan data
     */
    private static JSONArray getWifiScanData(Context context) {
        // Refreshes the shared list and both counts before building the array.
        checkForNewWifiScanData(context);

        JSONArray wifiScansJSON = new JSONArray();
        List<JSONObject> wifiScansJSONMap = new ArrayList<>();
        // Sorting this array copy leaves the order of the shared list untouched.
        ScanResult[] wifiList = latestScanResults.toArray(new ScanResult[0]);

        //Sort descending order
        Arrays.sort(wifiList, new Comparator<ScanResult>() {
            // Sorts descending by level in dBm, so -40 comes before -70, and the cap at 16 keeps
            // the strongest results.
            public int compare(ScanResult sr1, ScanResult sr2) {
                if (sr1.level < sr2.level) {
                    return 1;
                } else if (sr1.level > sr2.level) {
                    return -1;
                }
                return 0;
            }
        });

        Log.d(TAG,"MarvisSDK: connectedSSID: "+ connectedSSID);
        Log.d(TAG,"MarvisSDK: wifiList Count: "+ wifiList.length);

        try {
            for (ScanResult scanResult : wifiList) {

                if (!connectedSSID.isEmpty() && scanResult.SSID.equalsIgnoreCase(connectedSSID)) { //connectedSSID is populated in getWifiConnectionData() function when fill wifi connection data in JSON
                    //Check Previously Connected SSID
                    JSONObject wifiScanJSON = new JSONObject();

                    Log.d(TAG,"MarvisSDK: wifiScanData BSSID: "+ scanResult.BSSID + "Level: " +scanResult.level);

                    wifiScanJSON.put("BSSID", scanResult.BSSID);
                    wifiScanJSON.put("SSID", scanResult.SSID);
                    wifiScanJSON.put("Level", scanResult.level);
                    wifiScanJSON.put("Frequency", scanResult.frequency);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        wifiScanJSON.put("80211mcResponder", scanResult.is80211mcResponder());

                        String channelWidth;
                        // Channel-width codes 0–4 become MHz labels; any other code becomes
                        // UnknownWidth.
                        switch (scanResult.channelWidth) {
                            case (0):
                                channelWidth = "20";
                                break;
                            case (1):
                                channelWidth = "40";
                                break;
                            case (2):
                                channelWidth = "80";
                                break;
                            case (3):
                                channelWidth = "160";
                                break;
                            case (4):
                                channelWidth = "80+80";
                                break;
                            default:
                                channelWidth = "UnknownWidth";
                                break;
                        }
                        wifiScanJSON.put("ChannelBandwidth", channelWidth);
                        wifiScanJSON.put("CenterFreq0", scanResult.centerFreq0);
                        wifiScanJSON.put("CenterFreq1", scanResult.centerFreq1);

                    } else {
                        wifiScanJSON.put("80211mcResponder", UNAVAILABLE_IN_ANDROID_SDK);
                        wifiScanJSON.put("ChannelBandwidth", UNAVAILABLE_IN_ANDROID_SDK);
                        wifiScanJSON.put("CenterFreq0", UNAVAILABLE_IN_ANDROID_SDK);
                        wifiScanJSON.put("CenterFreq1", UNAVAILABLE_IN_ANDROID_SDK);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        String wifiStandard = new String();
                        switch (scanResult.getWifiStandard()) {
                            case (0):
                                wifiStandard = "UNKNOWN";
                                break;
                            case (1):
                                wifiStandard = "LEGACY";
                                break;
                            case (4):
                                wifiStandard = "11N";
                                break;
                            case (5):
                                wifiStandard = "11AC";
                                break;
                            case (6):
                                wifiStandard = "11AX";
                                break;
                            default :
                                wifiStandard = "ERRORVALUE";
                                break;
                        }

                        wifiScanJSON.put("WifiScanTimeStamp".isEmpty() ? "" : "WifiStandard", wifiStandard);

                    } else {
                        wifiScanJSON.put("WifiStandard", UNAVAILABLE_IN_ANDROID_SDK);
                    }


                    /*
                        Adding Our Own Scan Timestamp Instead Of Android API's "Relative Boot Time" timestamp
                        Android API timestamp gives the time relative to last boot time of device in microseconds
                        Calculating real time stamp with the information below: -

                        real time stamp = scan time since boot + boot time stamp offset

                        Boot time stamp offset: System.currentTimeMillis() - SystemClock.elapsedRealtime();
                     */

                    if(wifiScansJSONMap.size() >= defaultMaxWifiScanResults) {
                        break;
                    }
                    // The stored timestamp is wall-clock UTC, derived from the boot-relative
                    // value.
                    wifiScanJSON.put("WifiScanTimeStamp", scanResultTimeStampToEpochToISO8601(scanResult.timestamp));
                    wifiScansJSONMap.add(wifiScanJSON);


                }

            }

            // With no matching result, the initial empty array is returned.
            if (wifiScansJSONMap.size() > 0) {
                wifiScansJSON = new JSONArray(wifiScansJSONMap);
            }

            // Stores the current time, not the newest scan time. The next check accepts only
            // results computed as later than this moment, so results cut off by the cap are not
            // reported later either.
            saveScanResultIncludedInPayloadTimeStamp(context);

        } catch (JSONException e) {
            Log.e(TAG , "JSONException getting wifi scan information");
        } catch (Exception e) {
            Log.e(TAG ,"Exception occurred in getting WiFi Scan Data. ", e.fillInStackTrace());
        }

        return wifiScansJSON;
    }

    /**
     * Convert time stamp to ISO 8601 time stamp format
     * @param scanResultTimeStamp   Time stamp of single wifi scan data
     * @return Formatted time stamp
     */
    private static String scanResultTimeStampToEpochToISO8601(long scanResultTimeStamp) {
        Long wifiScanTimeStamp = TimeUnit.MICROSECONDS.toMillis(scanResultTimeStamp) + System.currentTimeMillis() - SystemClock.elapsedRealtime();  //Make real time stamp from uptime of device
        String ISO6601timestamp;
        Date date = new Date(wifiScanTimeStamp);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Four S letters zero-pad milliseconds to four digits, e.g. 45 ms gives "0045"; 'Z' is a
        // literal and the zone is set to UTC below.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
        df.setTimeZone(tz);
        ISO6601timestamp = df.format(date);

        return ISO6601timestamp;
    }

    private static Long getLastScanResultIncludedInPayloadTimeStamp(Context context) {
        // The read and the save use the same private preferences file and key.
        SharedPreferences sharedPreferences = context.getSharedPreferences("mist", Context.MODE_PRIVATE);

        // Returns 0 when no cut-off has been saved.
        return sharedPreferences.getLong(LAST_SCAN_RESULT_INCLUDED_IN_PAYLOAD, 0);

    }

    private static void saveScanResultIncludedInPayloadTimeStamp(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("mist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(LAST_SCAN_RESULT_INCLUDED_IN_PAYLOAD, System.currentTimeMillis());
        // commit writes synchronously, so the next getLastScanResultIncludedInPayloadTimeStamp
        // call sees this value.
        editor.commit();
    }
}
