/*
 * Keeps the device's Wi-Fi client MAC as a cached static string and refreshes it from an access
 * point info URL. getDeviceInfoFromAP decides whether to start MistDeviceInfoAsyncTask. That task
 * fetches the URL, calls saveClientMAC with the reported MAC and records through
 * saveLastGetMACSuccess whether the fetch worked. All values persist in the private "mist"
 * SharedPreferences file. The static clientMAC is shared across calls; saveClientMAC clears it so
 * the next getClientMAC reloads it.
 */
package com.dranotia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

/**
 * Helper class for getting device information and saving appropriate values internally
 */

public class MistDeviceInfoManager {

    /**
     * An empty value means not yet loaded; getClientMAC fills it and saveClientMAC empties it.
     */
    private static String clientMAC = "";
    public static final String MIST_AP_DEVICE_INFO_DOMAIN = "apinfo.vendor.example";
    private static String[] params;
    private static final String TAG = "MistDeviceInfoManager";
    private static final String LAST_GET_MAC_KEY = "lastGetMac";

    /**
     * With a network, a fetch starts whenever the MAC is empty. With a MAC already known, it
     * refetches only on API 28 and later: every time when checkLastGetMacSuccess is false, or only
     * after a recorded failure when it is true. Below API 28 a known MAC is not refetched here.
     */
    public static void getDeviceInfoFromAP(Context context, boolean checkLastGetMacSuccess) {
        params = new String[1];
        params[0] = "http://" + MIST_AP_DEVICE_INFO_DOMAIN;
        if (checkInternetConnection(context)) {
            getClientMAC(context);
            if (clientMAC.equals("")) {
                new MistDeviceInfoAsyncTask(context).execute(params);
                Log.d(TAG, "DebugLog: getDeviceInfoFromAP() called - MAC is blank ");
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (checkLastGetMacSuccess) {
                        if (!getLastGetMACSuccess(context)) {
                            new MistDeviceInfoAsyncTask(context).execute(params);
                            Log.d(TAG, "DebugLog: getDeviceInfoFromAP() called - checking for failed last get MAC");
                        }
                    }else{
                        new MistDeviceInfoAsyncTask(context).execute(params);
                        Log.d(TAG, "DebugLog: getDeviceInfoFromAP() called - checking for updated MAC");
                    }
                }
            }
        }
    }

    private static boolean checkInternetConnection(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

        // isConnectedOrConnecting treats a network that is still connecting as available.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    private static boolean getLastGetMACSuccess(Context context) {
        final SharedPreferences sharedPrefs = context.getSharedPreferences("mist", Context.MODE_PRIVATE);
        // Defaults to false when nothing was saved, so the first check with a known MAC starts a
        // fetch.
        return sharedPrefs.getBoolean(LAST_GET_MAC_KEY, false);
    }

    public static void saveLastGetMACSuccess(Context context, boolean wasSuccessful) {
        SharedPreferences prefs = context.getSharedPreferences
                ("mist", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LAST_GET_MAC_KEY, wasSuccessful);
        // apply writes asynchronously, so the value is visible in memory at once but may reach
        // disk later.
        editor.apply();

    }

    /**
     * Below API 23 the MAC comes from WifiManager on every call; otherwise it comes from the cache
     * or from the stored preference. Any character outside letters, digits, '_' and '-' becomes
     * '-', e.g. "aa:bb:cc:dd:ee:ff" returns "aa-bb-cc-dd-ee-ff". Only the cached copy is changed,
     * not the stored value.
     */
    public static String getClientMAC(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            clientMAC = connectionInfo.getMacAddress();
        } else {
            final SharedPreferences clientMacStoragePrefs = context.getSharedPreferences("mist", Context.MODE_PRIVATE);
            // Once non-empty, the static value is not reloaded until saveClientMAC clears it,
            // so a MAC saved later is picked up on the next call.
            if (clientMAC.equals("")) {
                clientMAC = clientMacStoragePrefs.getString(MIST_CLIENT_MAC_STORAGE_KEY, "");
                Log.d(TAG, "DebugLog: getClientMAC() MAC = '"+clientMAC+"'");
            }
        }
        clientMAC = clientMAC.replaceAll("[^a-zA-Z0-9_-]", "-");


        return clientMAC;
    }

    public static void saveClientMAC(Context context,String macAddr){
        saveDeviceInfoByKey(context, MIST_CLIENT_MAC_STORAGE_KEY, macAddr);
        // Logs the value cached before this save, not macAddr.
        Log.d(TAG, "DebugLog: saveClientMAC() MAC = '"+clientMAC+"'");
        clientMAC = "";
    }

    public static final String MIST_CLIENT_MAC_STORAGE_KEY = "client_mac";

    public static void saveDeviceInfoByKey(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("mist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(key, value);
        editor.apply();
    }

}
