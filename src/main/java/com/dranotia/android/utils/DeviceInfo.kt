/*
 * Collects device, OS, network, battery and app details as plain values. Almost every method reads
 * from the Android Build fields or the system services and package manager of a context that may
 * be null. When a context or service is missing, each method falls back to a fixed value such as
 * NO_CONNECTION, 0, "Unknown" or an empty string. The manufacturer and model strings are cached in
 * object state the first time modelInfo is read.
 */
package com.dranotia.android.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.text.TextUtils
import com.dranotia.android.R

object DeviceInfo {
    const val EMPTY = ""
    const val NO_CONNECTION = "No connection"
    const val WIFI = "Wifi"
    const val CELLULAR = "Cellular"

    private var model: String = EMPTY
    private var manufacturer: String = EMPTY
    /**
     * Read once, when the object is first initialized, and returned unchanged by getVersion.
     */
    private val version: String = android.os.Build.VERSION.RELEASE




    /**
     * Example: manufacturer "Google" and model "Pixel 7" give "Google-Pixel7", since spaces are
     * removed from the model only.
     */
    val modelInfo: String
        get() {
            if (model.isEmpty()) {
                model = android.os.Build.MODEL
            }

            if (manufacturer.isEmpty()) {
                manufacturer = android.os.Build.MANUFACTURER
            }

            return "$manufacturer-${model.replace(" ", "")}"
        }

    /**
     * Makes Java callers see getOSInfo() instead of the default getOsInfo().
     */
    @get:JvmName("getOSInfo")
    val osInfo: String
        get() = "Android"

    val deviceName: String
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // This avoids repeating the brand. Example: manufacturer "samsung" and model
            // "SM-G991B" give "Samsung SM-G991B", while a model that already starts with the
            // manufacturer is only capitalized.
            return if (model.startsWith(manufacturer)) {
                capitalize(model)
            } else {
                "${capitalize(manufacturer)} $model"
            }
        }

    /**
     * Uppercases the first letter after the start or after whitespace. A leading non-letter does
     * not use up that flag, so "1abc" becomes "1Abc" and "hello world" becomes "Hello World".
     */
    private fun capitalize(str: String): String {
        if (TextUtils.isEmpty(str)) {
            return str
        }
        val arr = str.toCharArray()
        var capitalizeNext = true
        val phrase = StringBuilder()
        for (c in arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c))
                capitalizeNext = false
                continue
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true
            }
            phrase.append(c)
        }

        return phrase.toString()
    }

    fun getConnectionType(context: Context?): String {

        val cm = context?.getSystemService(ConnectivityManager::class.java)
        val netInfo = cm?.activeNetworkInfo
        // The order of checks matters: cellular, then Wi-Fi, then any other connected type
        // (EMPTY). A null context, a missing service or no active connection gives NO_CONNECTION.
        return if (netInfo != null && netInfo.isConnected && netInfo.type == ConnectivityManager.TYPE_MOBILE) {
            CELLULAR
        } else if (netInfo != null && netInfo.isConnected && netInfo.type == ConnectivityManager.TYPE_WIFI) {
            WIFI
        } else if (netInfo != null && netInfo.isConnected) {
            EMPTY
        } else {
            NO_CONNECTION
        }
    }

    fun getBatteryLevel(context: Context?): Int {
        var level = 0
        val bm = context?.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        // The capacity property is the remaining charge as a whole percentage. The method keeps 0
        // when the context or BatteryManager is missing.
        level = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: level
        return level
    }

    fun getVersion(): String {
        return version
    }

    fun getAppName(context: Context?): String {
        var applicationInfo: ApplicationInfo? = null
        val packageManager = context?.packageManager
        try {
            if (packageManager != null) {
                applicationInfo = packageManager.getApplicationInfo(context.applicationInfo.packageName, 0)
            }
        } catch (ignored: Exception) { }
        return if(applicationInfo != null) {
            packageManager?.getApplicationLabel(applicationInfo) as String
        } else {
            "Unknown"
        }
    }

    fun getAppVersion(context: Context?): String {
        var packageInfo: PackageInfo? = null
        val packageManager = context?.packageManager
        try {
            if (packageManager != null) {
                packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            }
        } catch (ignored: Exception) { }
        return if(packageInfo != null) {
            "${packageInfo.versionName}(${packageInfo.versionCode})"
        } else {
            "Unknown"
        }
    }

    fun getSDKVersion(context: Context?): String {
        // Reads the SDK version from a string resource, or returns an empty string when no context
        // is given.
        return context?.applicationContext?.getString(R.string.mist_sdk_version) ?: ""
    }
}
