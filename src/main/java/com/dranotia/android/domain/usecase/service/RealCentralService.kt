/*
 * Runs a once-per-second reporting loop that joins BLE scanning, sensor sampling and an endpoint
 * connection. start launches coroutine collectors on epDataFlow, which fill the remote beacon
 * cache, track map changes and trigger virtual beacon fetches. It then starts a timer whose every
 * tick calls send. Each tick builds an EPRequest from the client, the callback manager's last
 * mistPoint, beacons and sensors, and adds dead-reckoning estimates. The request is sent when
 * connected, or queued in the offline cache when the connection was lost. While no org beacon is
 * seen, BLE scanning backs off along restTimeArray and finally hard-stops with an error.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.ErrorType
import com.dranotia.android.data.repositories.BLECacheRepository
import com.dranotia.android.data.repositories.RealCacheRepository
import com.dranotia.android.domain.model.location.Debug
import com.dranotia.android.domain.model.location.EPBeacon
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.domain.model.location.EPResponse
import com.dranotia.android.domain.model.location.MobileDevice
import com.dranotia.android.domain.model.websocket.toBeacon
import com.dranotia.android.domain.usecase.CentralCallbackManager
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.websocket.EPDataFlow
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.DeviceInfo
import com.dranotia.android.utils.Utility
import com.dranotia.android.utils.constant.Environment
import com.dranotia.android.utils.constant.topic
import java.util.Timer
import kotlin.concurrent.timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * callbackManager is not a property; it is kept in centralCallbackManager, which
 * getCentralCallbackManager, the request builders and hardStop all read.
 */
class RealCentralService(
    private val bleService: BLEService,
    private val sensorService: SensorService,
    private val epService: EPService,
    private val drService: DRService,
    private val remoteBeaconCacheRepository: BLECacheRepository,
    private val environment: Environment,
    private val config: MistConfiguration,
    private val offlineRequestCache: RealCacheRepository<EPRequest>,
    callbackManager: CentralCallbackManager,
    private val epDataFlow: EPDataFlow
) : CentralService {

    override fun getCentralCallbackManager(): CentralCallbackManager = centralCallbackManager

    /**
     * client must be assigned before the scheduler starts, because send and the request builders
     * read the lateinit client. The collectors start before the timer, so responses are handled
     * from the first tick. epService is not started here; send starts it once an org beacon is
     * seen.
     */
    override fun start(client: Client) {
        this.client = client
        bleService.start(client)
        sensorService.start()
        collectEPRestData()
        collectEPResponseData()
        startScheduler(client)
    }

    /**
     * The timer is cancelled first, so no tick can restart services after they are stopped.
     */
    override fun stop() {
        timer?.cancel()
        bleService.stop()
        sensorService.stop()
        epService.stop()
    }

    /**
     * Emits a single null when disconnected, so collectors still receive a value instead of an
     * empty flow.
     */
    override fun getClientInfo(): Flow<Client?> {
        return if (epService.connection().isConnected) {
            epService.getClientInfo()
        } else {
            flow { emit(null) }
        }
    }

    override fun updateClientInfo(name: String): Flow<Client?> {
        return if (epService.connection().isConnected) {
            epService.updateClientInfo(name)
        } else {
            flow { emit(null) }
        }
    }

    // non-public
    private var epResponse: EPResponse? = null
    /**
     * Counts received responses whose non-blank map name differs from the previously stored one;
     * it is reported as debug.mapChange.
     */
    private var mapChangeCounter: Int = 0
    private var timer: Timer? = null
    /**
     * When false, processDRLocationUpdate replaces the raw gyroscope, magnetometer and
     * accelerometer lists with empty ones.
     */
    private var shouldSendSensorInfo: Boolean = true
    private lateinit var client: Client

    /**
     * processOfflineRequest evicts only when the size exceeds this value, so the cache settles at
     * 61 entries. At 60 a request is added without eviction; at 61 one entry is removed first.
     */
    private val NO_INTERNET_CACHE_MAX_SIZE: Int = 60
    /**
     * -1 means no backoff is in progress. scheduleBleService pre-increments it, so the first delay
     * used is restTimeArray[0]. It is reset when an org beacon is visible and in hardStop.
     */
    private var restTimeIndex: Int = -1
    /**
     * Backoff delays in minutes, indexed by restTimeIndex; they sum to 143.
     */
    private val restTimeArray = longArrayOf(1, 1, 2, 3, 5, 8, 13, 21, 34, 55)
    /**
     * Scan duration passed to bleService.start for each rescheduled scan.
     */
    private val sendDurationInMinutes = 1L
    private val centralCallbackManager: CentralCallbackManager = callbackManager

    private fun startScheduler(client: Client) {
        // initialDelay 0 runs the first send immediately. Ticks run one after another on the
        // timer's single thread.
        timer = timer(name = "central-service-per-second-timer", daemon = true, initialDelay = 0, period = 1000) {
            send(client = client)
        }
    }

    private fun send(client: Client) {
        // The backoff logic runs before the status branches and may stop services or hardStop the
        // SDK. For that reason the beacon check is repeated below.
        if (!bleService.isOrgBeaconAvailable()) {
            bleServiceOptimisation()
        } else {
            restTimeIndex = -1
        }
        if (!bleService.isOrgBeaconAvailable() && !epService.connection().isConnected) {
            MistLogger.warn("No vBLE Beacon found!")
        } else if (epService.connection().isConnected) {
            val siteSearchRequest = bleService.getSiteSearchRequest()
            siteSearchRequest?.let {
                epService.sendSitesAndInternalDataQuery(it)
            }
            sendOfflineCachedEPRequests()
            processOnlineRequest()
        } else if (!epService.isPreviouslyConnected) {
            MistLogger.info("Org beacon observed")
            epService.start(client)
        } else {
            if (epService.isPreviouslyConnected) {
                processOfflineRequest()
            }
            if (Utility.isNetworkAvailable(config.context.get())) {
                epService.reconnect(client)
            } else {
                MistLogger.verbose("Disconnected From Mist. No Network Connection")
            }
        }
    }

    /**
     * Each emitted device list is converted and inserted, then the repository is handed to
     * bleService again after every batch.
     */
    private fun collectEPRestData() {
        CoroutineScope(Dispatchers.Default).launch {
            epDataFlow.devicesFlow.collect {
                it.forEach { vBLE ->
                    remoteBeaconCacheRepository.insert(vBLE.toBeacon())
                }
                bleService.setBeaconCacheRepository(remoteBeaconCacheRepository)
            }
        }
    }

    private fun collectEPResponseData() {
        CoroutineScope(Dispatchers.Default).launch {
            epDataFlow.epResponseFlow.collect {
                // Responses with a null or blank map name are ignored entirely, including their
                // latency. Example: names A, A, B raise the counter to 2, because the first A
                // differs from the initial null.
                if (it?.MapName.isNullOrBlank().not() && it?.MapName != null) {
                    if (epResponse?.MapName != it.MapName) {
                        mapChangeCounter++
                    }
                    epResponse = it
                }
            }
        }
        CoroutineScope(Dispatchers.Default).launch {
            // Null emissions are skipped.
            epDataFlow.shouldFetchvBeaconFlow.collect {
                if (it != null) {
                    epService.fetchVirtualBeacons(it)
                }
            }
        }
    }

    /**
     * dateSent is set after all sections are filled, and isRetry marks requests built for the
     * offline cache.
     */
    private fun prepareEPRequest(isRetry: Boolean): EPRequest {
        val epRequest = EPRequest()
        addBasicInfo(epRequest = epRequest)
        addDeviceInfo(epRequest = epRequest)
        addBeaconInfo(epRequest = epRequest)
        addSensorInfo(epRequest = epRequest)
        addCounters(epRequest = epRequest)
        addDebugInfo(epRequest = epRequest)
        epRequest.dateSent = Utility.getDateString()
        epRequest.isRetry = isRetry
        return epRequest
    }

    private fun addDeviceInfo(epRequest: EPRequest) {
        val device = MobileDevice()
        device.model = DeviceInfo.modelInfo
        device.os = DeviceInfo.osInfo
        device.name = DeviceInfo.deviceName
        // Requires start to have assigned client, otherwise the lateinit access throws.
        device.uniqueID = client.deviceId
        device.version = DeviceInfo.getVersion()
        epRequest.device = device
    }

    private fun addBasicInfo(epRequest: EPRequest) {
        epRequest.topic = environment.topic()
        epRequest.hashKey = client.deviceId
        epRequest.date = Utility.getDateString()
        epRequest.timeMs = System.currentTimeMillis()
        epRequest.mistID = client.deviceId
        epRequest.sdkVersion = DeviceInfo.getSDKVersion(config.context.get())
        epRequest.app = DeviceInfo.getAppName(config.context.get())
        epRequest.appVersion = DeviceInfo.getAppVersion(config.context.get())
        // These ids stay null while mistPoint has no map.
        epRequest.orgId = centralCallbackManager.mistPoint.map?.orgId
        epRequest.siteID = centralCallbackManager.mistPoint.map?.siteId
        epRequest.mapId = centralCallbackManager.mistPoint.map?.id
    }

    /**
     * The counters are fixed at 1 and latency at 0. cloudLatency comes from the last accepted
     * response and is null before any arrives.
     */
    private fun addCounters(epRequest: EPRequest) {
        epRequest.seqNum = 1
        epRequest.websocketNum = 1
        epRequest.totalReqs = 1
        epRequest.totalRsps = 1
        epRequest.rspSeqNum = 1
        epRequest.rspWSNum = 1
        epRequest.outstReqs = 1
        epRequest.timeOutReqs = 1
        epRequest.latency = 0
        epRequest.cloudLatency = epResponse?.InfoFromTerminator?.LatencyMs
    }

    private fun addBeaconInfo(epRequest: EPRequest) {
        val centralBeacons = bleService.getAllBeaconsForEPRequest()
        val epBeaconList: ArrayList<EPBeacon> = ArrayList()
        for (beacon in centralBeacons) {
            // Beacons without a uuid are dropped from the request.
            beacon.uuid?.let { uuid ->
                epBeaconList.add(
                    EPBeacon(
                        uuid,
                        beacon.major,
                        beacon.minor,
                        beacon.rssis
                    )
                )
            }
        }
        epRequest.epBeacon = epBeaconList
    }

    private fun addSensorInfo(epRequest: EPRequest) {
        val altimeters = sensorService.getAltimeterData()
        var avgPressure = 0.0
        for (altimeter in altimeters) {
            avgPressure += altimeter.pressure.toDouble()
        }
        // Mean pressure: readings 1000 and 1002 give 1001.0. An empty list gives 0.0 instead of
        // dividing by zero.
        epRequest.milliBars = if (altimeters.size > 0) avgPressure / altimeters.size else 0.0
        val gyroscopes = sensorService.getGyroscopeData()
        epRequest.gyroscope = gyroscopes
        val magnetometers = sensorService.getMagnetometerData()
        epRequest.magneticField = magnetometers
        val accelerometers = sensorService.getAccelerometerData()
        epRequest.rawAcc = accelerometers
    }

    private fun addDebugInfo(epRequest: EPRequest) {
        val debug = Debug()
        debug.battery = DeviceInfo.getBatteryLevel(config.context.get())
        debug.connection = DeviceInfo.getConnectionType(config.context.get())
        debug.lastX = centralCallbackManager.mistPoint.x
        debug.lastY = centralCallbackManager.mistPoint.y
        debug.mapID = centralCallbackManager.mistPoint.map?.id
        // noBeacon and noInternet are always sent as 0.
        debug.noBeacon = 0
        debug.noInternet = 0
        debug.mapChange = mapChangeCounter
        epRequest.debug = debug
    }

    private fun processOnlineRequest() {
        val populatedRequest = processDRLocationUpdate(prepareEPRequest(isRetry = false))
        epService.sendEPRequest(populatedRequest)
    }

    /**
     * Built when the tick happens rather than at send time, so the date and timeMs reflect the
     * time of capture.
     */
    private fun processOfflineRequest() {
        val populatedRequest = processDRLocationUpdate(prepareEPRequest(isRetry = true))
        if (offlineRequestCache.size() > NO_INTERNET_CACHE_MAX_SIZE) {
            offlineRequestCache.remove()
        }
        offlineRequestCache.insert(populatedRequest)
    }

    /**
     * getAllAndClear empties the cache, and an empty result returns without logging.
     */
    private fun sendOfflineCachedEPRequests() {
        val offlineRequests = offlineRequestCache.getAllAndClear()
        if (offlineRequests.size <= 0) {
            return
        }
        for (offlineRequest in offlineRequests) {
            epService.sendEPRequest(offlineRequest)
        }
        MistLogger.debug("Sending " + offlineRequests + ".count) Offline Requests Completed.")
    }

    private fun processDRLocationUpdate(epRequest: EPRequest): EPRequest {
        // Estimates are added only after a first connection and once drService is ready; otherwise
        // the request is returned unchanged. A null drResponse sets both fields to null and
        // publishes null.
        if (epService.isPreviouslyConnected && drService.isReady()) {
            val drResponse = drService.getDREstimatesWith(epRequest)
            epRequest.drParams = drResponse?.drParams
            epRequest.locationEstimates = drResponse?.locationEstimates

            // strip raw sensor data when it should not be sent
            if (!shouldSendSensorInfo) {
                epRequest.gyroscope = ArrayList()
                epRequest.magneticField = ArrayList()
                epRequest.rawAcc = ArrayList()
            }

            // publish the DR estimate
            epDataFlow.drResponseFlow.value = drResponse
        }
        return epRequest
    }

    private fun stopBleAndEpService() {
        bleService.stop()
        epService.stop()
    }

    // backs off BLE scanning along restTimeArray while no org beacon is seen
    private fun bleServiceOptimisation() {
        // Never connected: after 300 seconds without an org beacon the SDK hard-stops, reporting 5
        // minutes. Once a connection has existed, backoff rescheduling is used instead.
        if (!epService.isPreviouslyConnected && !epService.connection().isConnected) {
            if (bleService.secondsSinceLastOrgBeacon() >= 5 * 60) {
                hardStop(noBeaconForMinutes = 5)
            }
        } else {
            // When a backoff is in progress and the last index (9) is reached, a hard stop reports
            // 143 + 5 + 9 = 157 minutes. Otherwise the next delay is scheduled only if bleService
            // allows it.
            if (restTimeIndex >= 0) {
                if (restTimeIndex >= restTimeArray.size - 1 && bleService.canReschedule()) {
                    MistLogger.verbose("Max wait time reached.")
                    hardStop(noBeaconForMinutes = restTimeArray.sum() + 5 + 9)
                } else {
                    if (bleService.canReschedule()) {
                        scheduleBleService()
                    }
                    return
                }
            } else if (bleService.secondsSinceLastOrgBeacon() >= 5 * 60) {
                scheduleBleService()
            }
        }
    }

    /**
     * BLE and the endpoint are stopped, then scanning restarts after the next delay. Example:
     * index -1 becomes 0 for a 1-minute wait, and 8 becomes 9 for a 55-minute wait.
     */
    private fun scheduleBleService() {
        stopBleAndEpService()
        MistLogger.verbose("BLE scan stopped.")
        val timeAfterToStartScan = restTimeArray[++restTimeIndex]
        bleService.start(client, timeAfterToStartScan, sendDurationInMinutes)
        MistLogger.verbose("BLE scan scheduled after " + timeAfterToStartScan + " minute")
    }

    /**
     * Resetting the index lets a restart begin the backoff fresh. stop() cancels the timer, and a
     * noBleFound error is sent through the callback manager.
     */
    private fun hardStop(noBeaconForMinutes: Long) {
        restTimeIndex = -1
        stop()
        getCentralCallbackManager().sendError(
            ErrorType.noBleFound,
            String.format(
                "MistSDK is stopped. No vBLE Beacon found for last %d minutes. Please restart the sdk after some time.",
                noBeaconForMinutes
            )
        )
        MistLogger.error("MistSDK is stopped. No vBLE Beacon found for last $noBeaconForMinutes minutes.")
    }
}
