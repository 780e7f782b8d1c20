/*
 * Builds a JSON snapshot of the device and host app for the Marvis SDK, kept in one shared
 * instance that is created on the first getInstance call. getClientInformatoion fills a single
 * reused JSONObject with a Device section from getDeviceInfo, an SDK section from getSDKInfo and a
 * timestamp, replacing the same keys on each call. getDeviceInfo gathers build fields, Wi-Fi
 * standards, host name candidates, MAC and battery level through static helpers that mostly return
 * a placeholder value instead of throwing. The host name is tried from a hidden build property,
 * then from a reverse lookup of the Wi-Fi IP, then from the Samsung device name.
 */
package com.dranotia.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.dranotia.android.R;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MarvisClientInformation {
    public static final String TAG = MarvisClientInformation.class.getSimpleName();
    /**
     * Placed in the Wi-Fi standards array on releases before Android R, where WifiManager cannot
     * report standards.
     */
    private static final String UNAVAILABLE_IN_ANDROID_SDK = "IncompatibleWithAndroidVersion";
    /**
     * Lazily created by getInstance and kept for the life of the process, so the Context passed on
     * the first call is the one every later lookup uses.
     */
    private static MarvisClientInformation instance = null;

    /**
     * Reused across calls, so every caller of getClientInformatoion gets this same object, and its
     * keys are overwritten in place.
     */
    JSONObject clientInformatoion = new JSONObject();
    /**
     * Read once when the class loads; it is the user-visible release string, not the API level.
     */
    private static final String ANDROID_OS = Build.VERSION.RELEASE;

    Context context;
    private String sdkName;
    private String sdkVersion;

    private MarvisClientInformation(Context context) {
        this.context = context;
        try{
            this.sdkName = "Marvis-Location-SDK";
            // Taken from the app's string resources; if the lookup throws, the literal version
            // below is used instead.
            this.sdkVersion = context.getApplicationContext().getString(R.string.mist_sdk_version);
        }catch (Exception ex){
            Log.e(TAG, "Error in fetching Marvis SDK version " + ex.getMessage());
            this.sdkVersion = "2.1.0";
        }

    }

    /**
     * Synchronized so that two threads calling at once cannot each build an instance.
     */
    public static synchronized MarvisClientInformation getInstance(Context context){
        if(instance == null) {
            instance = new MarvisClientInformation(context);
        }
        return instance;
    }

    public  JSONObject getClientInformatoion() {
        try {
            // put replaces an existing key, so each call refreshes the Device, SDK and timestamp
            // values rather than adding duplicates.
            clientInformatoion.put("Device", getDeviceInfo());
            clientInformatoion.put("SDK", getSDKInfo());
            clientInformatoion.put("ClientInfoTimestamp",Utils.getDateString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clientInformatoion;
    }

    private JSONObject getDeviceInfo()
    {
        // The object is created before any put, so a JSONException partway through returns it with
        // only the fields added so far.
        JSONObject deviceDiscoveryInfo = null;
        try
        {
            deviceDiscoveryInfo = new JSONObject();
            deviceDiscoveryInfo.put("Manufacturer", Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
            deviceDiscoveryInfo.put("Model", Build.MODEL != null ? Build.MODEL : "");
            deviceDiscoveryInfo.put("Hardware", Build.HARDWARE != null ? Build.HARDWARE : "");
            // Each Build value is null-checked so the JSON always holds a string, using "" when
            // the platform gives null.
            deviceDiscoveryInfo.put("RadioVersion", Build.getRadioVersion() != null ? Build.getRadioVersion() : "");
            deviceDiscoveryInfo.put("OS", "Android");
            deviceDiscoveryInfo.put("OSVersion", ANDROID_OS);

            deviceDiscoveryInfo.put("WifiStandardsSupported", getWifiStandardsSupported(this.context));

            String host = getHost(this.context);
            // getHost already returns "NotAvailable" on failure; this extra check keeps the key
            // present even if it returned null.
            host = (host != null) ? host : "";
            deviceDiscoveryInfo.put("Host", host);

            // Stores every raw candidate alongside the single chosen Host value, so the source of
            // the chosen name can be checked.
            JSONObject hostRaw = getHostRaw(this.context);
            deviceDiscoveryInfo.put("HostRaw", hostRaw);

            String macAddress = MistDeviceInfoManager.getClientMAC(this.context);
            // Both null and an empty MAC are reported as the literal "NotAvailable".
            if(macAddress == null || macAddress.equals(""))
            {
                deviceDiscoveryInfo.put("MAC", "NotAvailable");
            } else {
                deviceDiscoveryInfo.put("MAC", macAddress);
            }

            int batterPercentCharge = getBatteryPercentCharge(this.context);
            // Stored as a string, e.g. a level of 45 on a scale of 100 gives 45 and is written as
            // "45".
            deviceDiscoveryInfo.put("BatteryPercentCharge", Integer.toString(batterPercentCharge));

        } catch (JSONException e) {

            // Logging happens only when this flag is set; the partial object is returned either
            // way.
            if(MSTCentralManager.ERROR)
                Log.e(TAG, "JSONException getting basic device information");
        }

        return deviceDiscoveryInfo;
    }

    /**
     * Tries three sources in order and returns the first usable name, or "NotAvailable" once all
     * of them fail or any step throws.
     */
    public static String getHost(Context context) {
        try {
            // directly from android.os.Build but hidden
            Method method = Build.class.getDeclaredMethod("getString", String.class);
            method.setAccessible(true);
            Object result = method.invoke(null, "net.hostname");
            String hostName = result.toString();
            // The literal "unknown" is treated like an empty result, and the Wi-Fi lookup is tried
            // next.
            if(hostName != null && !hostName.equals("unknown") && !hostName.isEmpty())
            {
                return hostName;
            }

            // If directly from android.os.Build not returns value fallback to a reverse lookup of the Wi-Fi IP address
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int wifiIp = wifiManager.getConnectionInfo().getIpAddress();
            // formatIpAddress turns the int address from WifiInfo into dotted text, which
            // getByName parses without any DNS query.
            String ipAddress = Formatter.formatIpAddress(wifiIp);

            InetAddress wifiIpAddress = null;
            wifiIpAddress = InetAddress.getByName(ipAddress);

            // getHostName does a reverse lookup; when that gives no name it returns the dotted IP,
            // which isIPAddress then rejects.
            String hostNameExt = wifiIpAddress.getHostName();
            if(hostNameExt != null && !hostNameExt.isEmpty() && !isIPAddress(hostNameExt))
            {
                // Keep only the first label of the resolved name
                int dotIndex = hostNameExt.indexOf(".");
                if (dotIndex == -1) {
                    return hostNameExt;
                }
                // For example "pixel.lan" becomes "pixel".
                return hostNameExt.substring(0, dotIndex);
            }

            // If both fail, use the device name on Samsung devices
            if (Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                // device_name is the name the user sees for the device, read from global settings.
                String deviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
                if(deviceName != null && !deviceName.isEmpty()) {
                    //Replace white spaces with single '-'
                    return deviceName.trim().replaceAll(" +", " ").replaceAll("[^a-zA-Z0-9\\s\\-]", "").replaceAll("\\s+","-").replaceAll("^[^a-zA-Z]+", "").replaceAll("[\\s-]+", "-").replaceAll("-$", "");
                }
            }
        } catch (Exception ex) {
        }
        return "NotAvailable";
    }

    /**
     * Collects the unfiltered results of the same three sources getHost uses; a key is left out
     * when its own lookup throws, so the object can have anywhere from zero to three keys.
     */
    public static JSONObject getHostRaw(Context context) {
        JSONObject hostRaw = new JSONObject();
        String hostName = "NotAvailable";
        String hostNameExt = "NotAvailable";
        String deviceName = "NotAvailable";

        try {
            // directly from android.os.Build but hidden
            Method method = Build.class.getDeclaredMethod("getString", String.class);
            method.setAccessible(true);
            Object result = method.invoke(null, "net.hostname");
            // Unlike getHost, this keeps the value as-is, even when it is "unknown" or empty.
            hostName = result.toString();
            hostName = (hostName != null) ? hostName:"NotAvailable";

            hostRaw.put("HostName", hostName);
        } catch (Exception ex) {
        }

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int wifiIp = wifiManager.getConnectionInfo().getIpAddress();
            String ipAddress = Formatter.formatIpAddress(wifiIp);

            InetAddress wifiIpAddress = null;
            wifiIpAddress = InetAddress.getByName(ipAddress);
            wifiIpAddress.getHostName();
            // May be the dotted IP itself when the reverse lookup finds no name.
            hostNameExt = wifiIpAddress.getHostName();
            hostNameExt = (hostNameExt != null) ? hostNameExt:"NotAvailable";

            hostRaw.put("HostNameExt", hostNameExt);
        } catch (UnknownHostException unknownEx) {
        } catch (JSONException ex) {
        }

        try {
            // Get the user-visible device name
            deviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
            deviceName = (deviceName != null)? deviceName:"NotAvailable";
            hostRaw.put("DeviceName", deviceName);
        } catch (JSONException ex) {
        }


        return hostRaw;
    }

    public static boolean isIPAddress(String hostName) {
        try {
            if (hostName == null || hostName.isEmpty()) {
                return false;
            }

            // split drops trailing empty strings, so "1.2.3.4." still yields four parts; the
            // endsWith check below is what rejects it.
            String[] parts = hostName.split("\\.");
            if (parts.length != 4) {
                return false;
            }

            for (String part : parts) {
                // A part such as "" or "a" throws NumberFormatException, which is caught and
                // reported as false.
                int i = Integer.parseInt(part);
                if ((i < 0) || (i > 255)) {
                    return false;
                }
            }

            if (hostName.endsWith(".")) {
                return false;
            }
        } catch (NumberFormatException ex) {
            return false;
        }

        return true;
    }

    /**
     * On Android R and above, the result lists each standard the adapter reports as supported, in
     * fixed order from UNKNOWN to 11AX; below R it holds only the incompatibility marker.
     */
    private static JSONArray getWifiStandardsSupported(Context context) {
        JSONArray wifiStandardsSupported = new JSONArray();
        List<String> wifiStandards = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_UNKNOWN)) {
                wifiStandards.add("UNKNOWN");
            }
            if (wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_LEGACY)) {
                wifiStandards.add("LEGACY");
            }
            if (wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11N)) {
                wifiStandards.add("11N");
            }
            if (wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AC)) {
                wifiStandards.add("11AC");
            }
            if (wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AX)) {
                wifiStandards.add("11AX");
            }
        } else{
            wifiStandards.add(UNAVAILABLE_IN_ANDROID_SDK);
        }

        // If no standard is supported, the empty array created above is returned.
        if (wifiStandards.size() > 0){
            wifiStandardsSupported = new JSONArray(wifiStandards);
        }
        return wifiStandardsSupported;
    }


    /**
     * Reads the sticky ACTION_BATTERY_CHANGED broadcast; passing a null receiver only returns the
     * last broadcast and registers nothing.
     */
    private static int getBatteryPercentCharge(Context context) {

        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryLevel = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int batteryScale = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // The float division keeps the fraction before scaling; for example level 37 on scale 50
        // gives 0.74 * 100 = 74.
        return (int) (batteryLevel / (float)batteryScale * 100);
    }

    /**
     * As in getDeviceInfo, a JSONException returns the object with only the fields put before it.
     */
    private JSONObject getSDKInfo()
    {
        JSONObject sdkInfo = null;
        try
        {
            sdkInfo = new JSONObject();
            // Identifier from MistIDGenerator for this context, reported next to the SDK name and
            // version.
            sdkInfo.put("MistID", MistIDGenerator.getMistUUID(this.context));
            sdkInfo.put("SDKName", this.sdkName);
            sdkInfo.put("SDKVersion", this.sdkVersion);

            sdkInfo.put("App", getAppName(context));
            sdkInfo.put("AppVersion", getAppVersion(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sdkInfo;
    }


    /**
     * Gets the label of this application.
     * @return Application label or "Unknown" if it was unavailable.
     */
    private String getAppName(Context context) {

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        if (packageManager != null) {
            try {
                applicationInfo = packageManager
                        .getApplicationInfo(context.getApplicationInfo().packageName, 0);
            } catch (Exception ignore) {
            }
        }
        // The label is cast to String, and "Unknown" is used when the package manager is missing
        // or the lookup throws.
        return (String)
                (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo):"Unknown");
    }

    /**
     * Gets the version name and code of this application package.
     * @return Version name and code or "Unknown" if package info was unavailable.
     */
    private String getAppVersion(Context context) {

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        if (packageManager != null) {
            try {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            } catch (Exception ignore) {
            }
        }
        // Formats as versionName followed by versionCode in parentheses, e.g. "1.4(23)".
        return (packageInfo != null ? packageInfo.versionName + "(" + packageInfo.versionCode + ")" : "Unknown");
    }


    private String capitalizeFirstLetter(String original){
        if(TextUtils.isEmpty(original))
            return original;

        char[] characters = original.toCharArray();
        StringBuilder builder = new StringBuilder();
        boolean spaceExists = true;
        for(char c : characters){
            if(spaceExists && Character.isLetter(c)){
                builder.append(Character.toUpperCase(c));
                spaceExists = false;
            }else{
                if(Character.isWhitespace(c)){
                    spaceExists = true;
                }
                builder.append(c);
            }
        }
        return builder.toString();
    }

}
