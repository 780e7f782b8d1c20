package com.dranotia.android

import android.content.Context
import com.dranotia.android.domain.usecase.ServicesContainer
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.wayfinding.Node
import com.dranotia.android.external.config.MistCallbacks
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.changeClientName
import com.dranotia.android.utils.getClientName
import com.dranotia.android.utils.startSDK
import com.dranotia.android.utils.stopSDK
import com.dranotia.android.utils.SharedPrefUtils
import com.dranotia.android.utils.constant.Environment
import java.lang.ref.WeakReference

/**
 * Process-wide singleton, so every getInstance call overwrites the same context, token and config;
 * there is one SDK state per process.
 */
object IndoorLocationManager {

    private var indoorLocationCallback: IndoorLocationCallback? = null
    /**
     * Held weakly so the singleton does not keep the host activity alive after it is destroyed.
     */
    private var contextWeakReference: WeakReference<Context>? = null
    private var sdkToken: String? = null
    internal var batteryUsage: BatteryUsage? = null
    internal var environment: Environment? = null
    internal var services: ServicesContainer? = null
    internal val log = MistLogger

    internal var isSDKStarted: Boolean = false

    var config:MistConfiguration? = null
    var mistCallbacks = MistCallbacks()

    fun start(config: MistConfiguration) = startSDK(config)

    fun stop() = stopSDK()

    @JvmStatic
    fun getMistUUID(context: Context): String? {
        var clientId: String? = null
        // The live session UUID wins only while the SDK runs and has one; otherwise the value
        // persisted in shared preferences is returned, a new one after clearSavedUUID.
        if (isSDKStarted && services?.sessionService?.getClientUUID() != null) {
            clientId = services?.sessionService?.getClientUUID()!!
        } else {
            // init must run before reading, since this path can be reached before start has set
            // anything up.
            SharedPrefUtils.init(context)
            clientId = SharedPrefUtils.clientUUID
        }
        return clientId
    }

    @JvmStatic
    fun clearSavedUUID(context: Context) {
        SharedPrefUtils.init(context)
        // Stores an empty string rather than removing the key; the next getMistUUID makes a new one.
        SharedPrefUtils.clientUUID = ""
    }

    fun getWayFindingPathTo(destination: Position): List<Node>? {
        // Returns null both when the SDK is stopped and when no path manager exists; callers
        // cannot tell these apart from a null path result.
        if (isSDKStarted && services?.centralService?.getCentralCallbackManager() != null) {
            return services!!.centralService.getCentralCallbackManager()?.getWayFindingPathTo(destination)
        } else {
            log.error("SDK is yet not started, please call start()")
        }
        return null
    }

    /**
     * This method is to save client information at run time. e.g. if you want to save user details on the basis of Name, Email or anything on the mist cloud
     * you may use this method. Call this method once SDK gets started.
     *
     * @param clientName
     */
    fun saveClientInformation(clientName: String) {
        changeClientName(clientName)
    }

    /**
     * This method is to get client information. It will return the client information saved
     */
    fun getClientInformation() {
        // The result of getClientName is discarded and this returns Unit; the value reaches the
        // app only through clientInformationCallback when one is registered.
        getClientName()
    }

    /**
     * This function initiates the manager instance and also lets you provide host activity context
     *
     * @param context
     * @param sdkToken
     * @return the instance of IndoorLocationManager
     */
    @JvmStatic
    fun getInstance(context: Context, sdkToken: String): IndoorLocationManager {
        contextWeakReference = WeakReference<Context>(context)
        this.sdkToken = sdkToken
        // Logging is always enabled for configs built here, and calling getInstance again replaces
        // any config passed earlier.
        config = MistConfiguration(context, sdkToken, enableLog = true)
        return this
    }

    /**
     * Once you get the instance of IndoorLocationManager from getInstance you can call start method to start
     * the SDK and all subsequent service calls
     */
    fun start(indoorLocationCallback: IndoorLocationCallback) {
        // The callback is stored before checking config so that later setters and start share the
        // same registered observer.
        this.mistCallbacks?.indoorLocationCallback = indoorLocationCallback
        if (config != null) {
            start(config!!)
        } else {
            // Without getInstance there is no config; the error is reported through both the
            // legacy onError path and the event stream.
            val errorType = ErrorType.getInstanceNotCalled
            indoorLocationCallback.onError(errorType, errorType.message())

            indoorLocationCallback.onReceiveEvent(MistEvent.OnError(errorType))
        }
    }

    /**
     * This method is an overloaded version which lets you opt for client information observer with the above methods
     */
    fun getClientInformation(clientInformationCallback: ClientInformationCallback) {
        // Silently does nothing when services are not yet created, so the callback is only
        // registered after the SDK has started.
        services?.centralService?.getCentralCallbackManager()?.mistCallbacks?.clientInformationCallback = clientInformationCallback
        getClientInformation()
    }

    /**
     * This method is an overloaded version which lets you opt for client information observer with the above methods
     */
    fun saveClientInformation(clientName: String, clientInformationCallback: ClientInformationCallback) {
        services?.centralService?.getCentralCallbackManager()?.mistCallbacks?.clientInformationCallback = clientInformationCallback
        saveClientInformation(clientName)
    }

    /**
     * use this method to explicitly call for activity level observers, Example: This method will able you to observe indoorLocation callback, which you can't do from Application class directly.
     */
    fun setIndoorLocationCallback(indoorLocationCallback: IndoorLocationCallback?) {
        this.mistCallbacks?.indoorLocationCallback = indoorLocationCallback
    }

    /**
     * use this method to explicitly call for activity level observers, Example: This method will able you to observe Beacon Tapped View callback, which you can't do from Application class directly.
     */
    fun setVirtualBeaconCallback(virtualBeaconCallback: VirtualBeaconCallback?) {
        this.mistCallbacks?.virtualBeaconCallback = virtualBeaconCallback
    }

    /**
     * use this method to explicitly call for activity level observers, Example: This method will able you to observe Zone View callback, which you can't do from Application class directly.
     */
    fun setZoneCallback(zoneCallback: ZoneCallback?) {
        this.mistCallbacks?.zoneCallback = zoneCallback
    }

    /**
     * use this method to explicitly call for activity level observers, Example: This method will able you to observe Maps List callback, which you can't do from Application class directly.
     */
    fun setMapsListCallback(mapCallback: MapsListCallback?) {
        this.mistCallbacks?.mapsListCallback = mapCallback
    }

    /**
     * Optional method to set battery usage mode, This method can be called in start method too as a parameter
     */
    fun setBatteryUsage(batteryUsage: BatteryUsage) {
        this.batteryUsage = batteryUsage
    }

    /**
     * This method will return BatteryUsage enum instance
     */
    fun getBatteryUsage(): BatteryUsage {
        // Priority is an explicit setBatteryUsage value, then the config's value, then high usage
        // and accuracy as the default.
        if (this.batteryUsage != null) return this.batteryUsage!!
        else if (config != null) return config!!.batteryUsage
        return BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY
    }

}
