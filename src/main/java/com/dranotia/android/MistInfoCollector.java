/*
 * Reports device model, OS, network type, battery level and app name and version from Android
 * system services and Build fields. Each method answers on its own, with no required call order.
 * Only the model and manufacturer are cached in static fields, and methods that take a Context
 * call it directly, so they need a non-null one.
 */
package com.dranotia.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;

class MistInfoCollector {
    private static String model = "";
    private static String manufacturer = "";

    /**
     * Reads Build values once, then returns "Manufacturer-Model" with every space removed, so
     * "Google" and "Pixel 7" give "Google-Pixel7".
     */
    static String getModelInfo() {
        if (model.length() == 0)
            model = Build.MODEL;
        if (manufacturer.length() == 0)
            manufacturer =
                    Build.MANUFACTURER;
        return manufacturer.concat("-" + model).replace(" ", "");
    }

    /**
     * The case-sensitive prefix test avoids repeating the manufacturer when the model already
     * begins with it; otherwise only the manufacturer is capitalized, so "samsung" and "SM-G991B"
     * give "Samsung SM-G991B".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter after the start or after whitespace; non-letters keep the flag
     * set, so "1abc def" becomes "1Abc Def". Null or empty input is returned as is.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }
        return phrase.toString();
    }

    /**
     * Read once when the class loads and returned unchanged afterwards.
     */
    private static final String ANDROID_OS = Build.VERSION.RELEASE;

    static String getVersion() {
        return ANDROID_OS;
    }

    /**
     * Returns "Cellular" or "WiFi" for those connected types, an empty string for any other
     * connected type, and "No connection" when the service or active network is missing or not
     * connected.
     */
    static String getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;

        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) // connected to the mobile provider's data plan
        {
            return "Cellular";
        } else if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) { // connected to wifi
            return "WiFi";
        } else if (activeNetwork != null && activeNetwork.isConnected()) { // connected to another network type
            return "";
        } else {
            return "No connection";
        }
    }

    /**
     * Returns the capacity percentage from BatteryManager, or -1 when the battery service is
     * unavailable.
     */
    static int getBatteryLevel(Context context) {

        int batteryPer = -1;

        BatteryManager mBatteryManager =
                (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (mBatteryManager != null) {
            batteryPer = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        return batteryPer;
    }

    /**
     * Any exception from the package lookup is discarded, and the label falls back to "Unknown".
     */
    static String getAppName(Context context) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            if (pm != null) {
                ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
            }
        } catch (final Exception e) {
        }
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "Unknown");
    }

    /**
     * Formats as versionName(versionCode), for example "1.2.0(15)", or returns "Unknown" when the
     * package information cannot be read.
     */
    static String getAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            if (pm != null) {
                packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            }
        } catch (Exception e) {
        }
        if (packageInfo != null) {
            return packageInfo.versionName + "(" + packageInfo.versionCode + ")";
        }
        return "Unknown";
    }

    static String getOSInfo() {
        return "Android";
    }

}
