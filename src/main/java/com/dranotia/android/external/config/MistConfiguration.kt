package com.dranotia.android.external.config

import android.content.Context
import com.dranotia.android.BatteryUsage
import java.lang.ref.WeakReference

class MistConfiguration(
    context: Context,
    token: String,
    clientUUID: String = "",
    logLevel: LogLevel = LogLevel.INFO,
    enableLog: Boolean = false,
    batteryUsage: BatteryUsage = BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY,
) {
    /**
     * Held weakly so this object does not keep the Context, such as an Activity, from being
     * garbage collected; get() can later return null.
     */
    internal var context: WeakReference<Context>

    internal var token: String


    /**
     * Empty string when the caller gives no client UUID.
     */
    internal var clientUUID: String


//    Battery Usage set by user. Default HIGH_BATTERY_USAGE_HIGH_ACCURACY

    internal var batteryUsage: BatteryUsage


    /*
    * Can be enable or disabled by user. Default is false;
    * */
    var enableLog: Boolean


    /*
    * Default is LogLevel.INFO;
    * */
    var logLevel: LogLevel

    /**
     * Copies each constructor argument into its property; only the Context is wrapped rather than
     * stored as given.
     */
    init {
        this.token = token
        this.context = WeakReference(context)
        this.clientUUID = clientUUID
        this.logLevel = logLevel
        this.enableLog = enableLog
        this.batteryUsage = batteryUsage
    }

}
