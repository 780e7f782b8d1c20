/*
 * Turns the streams exposed by EPDataFlow into calls on the registered MistCallbacks. The streams
 * carry map lists, virtual beacon lists, snapped location estimates, beacon and zone
 * notifications, socket state, the remaining-sites count and auth failures. Each stream is
 * collected in its own coroutine started from the constructor. Location updates mutate one shared
 * MistPoint, and when the snapped map changes they rebuild the wayfinding graph and publish the
 * new map id so its beacons get fetched. getWayFindingPathTo reads that graph and point on the
 * caller's thread, and auth failures restart the SDK with its stored config.
 */
package com.dranotia.android.domain.usecase

import com.dranotia.android.ConnectionStatus
import com.dranotia.android.ErrorType
import com.dranotia.android.IndoorLocationManager
import com.dranotia.android.MistEvent
import com.dranotia.android.MistMap
import com.dranotia.android.MistPoint
import com.dranotia.android.MistVirtualBeacon
import com.dranotia.android.MistZone
import com.dranotia.android.Position
import com.dranotia.android.domain.model.websocket.WSConnection
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.wayfinding.MistWayFinder
import com.dranotia.android.domain.usecase.wayfinding.Node
import com.dranotia.android.domain.usecase.wayfinding.WPGraph
import com.dranotia.android.domain.usecase.wayfinding.WPNode
import com.dranotia.android.domain.usecase.websocket.EPDataFlow
import com.dranotia.android.external.config.MistCallbacks
import com.dranotia.android.message
import com.dranotia.android.utils.Utility
import com.dranotia.android.utils.startSDK
import com.dranotia.android.utils.stopSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fans data from EPDataFlow out to the registered MistCallbacks. Every collector starts in init on
 * its own Default-dispatcher coroutine, so the virtualBeacons and mistPoint fields are written
 * from several threads without locking; maps is locked on this manager.
 */
class CentralCallbackManager(
    private val epDataFlow: EPDataFlow
) {
    /**
     * Events that arrive while this is null are dropped rather than queued, since every dispatch
     * goes through a null-safe call.
     */
    var mistCallbacks: MistCallbacks? = null
    /**
     * Stays null until the first non-null socket emission, and getWayFindingPathTo treats null the
     * same as disconnected.
     */
    private var wsConnection: WSConnection? = null
    /**
     * Built by changeMap for the current map. It is null before any map change and whenever the
     * current map has no wayFindingPath.
     */
    private var wpGraph: WPGraph? = null
    /**
     * Keyed by map id. Entries are added or overwritten here but never removed, so it accumulates
     * maps across emissions.
     */
    var maps: HashMap<String, MistMap> = hashMapOf()
    /**
     * Holds beacons for every map seen so far, keyed by beacon id. They are filtered by the
     * current map only when the list is reported.
     */
    var virtualBeacons: HashMap<String, MistVirtualBeacon> = hashMapOf()
    /**
     * A single instance is updated in place on each location response and handed to callbacks, so
     * a receiver that keeps the reference sees later updates.
     */
    var mistPoint: MistPoint = MistPoint()

    init {
        setDataCollector()
    }

    private fun setDataCollector() {
        // Each collector gets a fresh scope whose Job is not stored, so nothing in this class
        // cancels these collectors.
        CoroutineScope(Dispatchers.Default).launch {
            // Maps data collector
            epDataFlow.mapsFlow.collect { mapList ->
                if (mapList.isNotEmpty()) {
                    // Maps without an id are skipped, and a repeated id replaces the earlier
                    // entry.
                    mapList.forEach { map ->
                        map.id?.let { mapId ->
                            synchronized(this@CentralCallbackManager) { maps[mapId] = map }
                        }
                    }
                }
            }
        }

        CoroutineScope(Dispatchers.Default).launch {
            // Virtual beacons data collector
            epDataFlow.virtualBeaconFlow.collect { virtualBeaconList ->
                if (virtualBeaconList.isNotEmpty()) {
                    virtualBeaconList.forEach { virtualBeacon ->
                        virtualBeacon.id?.let { virtualBeaconId ->
                            val mistVirtualBeacon = MistVirtualBeacon()
                            mistVirtualBeacon.setMainData(virtualBeacon)
                            // A new object built from the main data replaces any stored one,
                            // discarding additional info that notifications set on the old object.
                            virtualBeacons[virtualBeaconId] = mistVirtualBeacon
                        }
                    }
                }
                // This also runs for an empty emission, so listeners still receive the current
                // map's list. Before the first location update, mistPoint.map is null and the
                // comparison is made against null.
                val vBeaconListForMapId = virtualBeacons.values.filter {
                    it.mapID == mistPoint.map?.id
                }
                val vBeaconArray = vBeaconListForMapId.toTypedArray()
                mistCallbacks?.virtualBeaconCallback?.onVirtualBeaconListUpdated(vBeaconArray)
                mistCallbacks?.indoorLocationCallback?.onReceiveEvent(MistEvent.OnUpdateVirtualBeaconList(vBeaconArray))
            }
        }

        CoroutineScope(Dispatchers.Default).launch {
            // DR Response Collector
            epDataFlow.drResponseFlow.collect { drResponseData ->
                drResponseData?.let { locationDataResponse ->
                    val mapId = locationDataResponse.locationEstimates?.client?.snapped?.mapId
                    // A response whose map id is missing or not yet loaded fails this lookup and
                    // is dropped with no callback.
                    val mapData = synchronized(this@CentralCallbackManager) { maps[mapId] }
                    mapData?.let { map ->
                        if (mistPoint.map?.id != mapId) {
                            // Map is changed
                            changeMap(map)
                            // Fetch V-Beacons list for new map
                            epDataFlow.shouldFetchvBeaconFlow.value = map.id
                        }
                        // Update the location data
                        locationDataResponse.locationEstimates?.client?.snapped?.let { location ->
                            mistPoint.map = map
                            // Missing coordinates fall back to 0.0 before rounding.
                            mistPoint.x = with(Utility) { (location.x ?: 0.0).round(2) }
                            mistPoint.y = with(Utility) { (location.y ?: 0.0).round(2) }
                            // Latency is always reported as 0 for these updates.
                            mistPoint.latency = 0
                            mistPoint.speed = location.speed ?: 0.0
                            // For example, a speed of 0.4 gives true, while a missing speed
                            // becomes 0.0 and gives false.
                            mistPoint.hasMotion = (location.speed ?: 0.0) > 0.0
                            mistPoint.heading = location.heading ?: 0.0
                            mistPoint.lat = location.lat ?: 0.0
                            mistPoint.lon = location.lon ?: 0.0
                        }
                        mistCallbacks?.indoorLocationCallback?.onRelativeLocationUpdated(mistPoint)
                        mistCallbacks?.indoorLocationCallback?.onReceiveEvent(
                            MistEvent.OnRelativeLocationUpdate(
                                mistPoint
                            )
                        )
                    }
                }
            }
        }
        CoroutineScope(Dispatchers.Default).launch {
            // V-Beacon
            epDataFlow.vBeaconNotificationFlow.collect { vBeaconNotificationResponse ->
                vBeaconNotificationResponse?.let { vBeaconNotification ->
                    val vBeacon =
                        virtualBeacons[vBeaconNotification.message?.vbID]
                            ?: MistVirtualBeacon()
                    vBeacon.setAdditionalInfo(vBeaconNotification)
                    mistCallbacks?.virtualBeaconCallback?.didRangeVirtualBeacon(vBeacon)
                    mistCallbacks?.indoorLocationCallback?.onReceiveEvent(
                        MistEvent.OnRangeVirtualBeacon(
                            vBeacon
                        )
                    )
                }
            }
        }
        CoroutineScope(Dispatchers.Default).launch {
            // Zone Notification
            epDataFlow.zoneNotificationFlow.collect { zoneNotificationResponse ->
                zoneNotificationResponse?.let { zoneNotification ->
                    val mistZone = zoneNotification.message?.extra?.let { extra ->
                        MistZone(
                            extra
                        )
                    }
                    mistZone?.populateZoneData(zoneNotification)
                    // The trigger is matched case-insensitively, so "IN" also counts. Triggers
                    // other than in or out are ignored.
                    if (mistZone?.trigger.equals("in", true)) {
                        // The non-null assertion holds because equals returned true only for a
                        // non-null mistZone.
                        mistCallbacks?.zoneCallback?.didEnterZone(mistZone!!)
                        mistZone?.let {
                            mistCallbacks?.indoorLocationCallback?.onReceiveEvent(
                                MistEvent.OnEnterZone(
                                    it
                                )
                            )
                        }
                    } else if (mistZone?.trigger.equals("out", true)) {
                        mistCallbacks?.zoneCallback?.didExitZone(mistZone!!)
                        mistZone?.let {
                            mistCallbacks?.indoorLocationCallback?.onReceiveEvent(
                                MistEvent.OnExitZone(
                                    it
                                )
                            )
                        }
                    }
                }
            }
        }
        CoroutineScope(Dispatchers.Default).launch {
            // Websocket
            epDataFlow.wsConnectionFlow.collect { connection ->
                connection?.let {
                    // The connection is stored before the callback fires, so a listener that
                    // immediately requests a path sees the new state.
                    wsConnection = it
                    mistCallbacks?.indoorLocationCallback?.onConnectionStatus(if (it.isConnected) ConnectionStatus.CONNECTED else ConnectionStatus.DISCONNECTED)
                }
            }
        }
        CoroutineScope(Dispatchers.Default).launch {
            // Fires on every emission of zero or below, not just the first one.
            epDataFlow.mapsRemainingFormSitesFlow.collect { remaining ->
                if (remaining <= 0) {
                    val allMaps = ArrayList<MistMap>()
                    // The values are copied under the lock, so callbacks get a list that later map
                    // writes cannot change.
                    synchronized(this@CentralCallbackManager) { allMaps.addAll(maps.values) }
                    mistCallbacks?.mapsListCallback?.didReceivedAllMaps(allMaps)
                    mistCallbacks?.indoorLocationCallback?.onReceiveEvent(
                        MistEvent.OnReceivedAllMaps(
                            maps = allMaps
                        )
                    )
                }
            }
        }
        CoroutineScope(Dispatchers.Default).launch {
            // Each true emission starts its own separate restart.
            epDataFlow.authFailureFlow.collect { shouldRefreshToken ->
                if (shouldRefreshToken)
                    handleAuthFailure()
            }
        }
    }

    /**
     * Rebuilds the wayfinding graph only when the map has a path. A map without one leaves
     * wpGraph null.
     */
    private fun changeMap(map: MistMap) {
        // The graph is cleared first so that a map without a path does not keep the previous map's
        // graph.
        wpGraph = null
        map.wayFindingPath?.let { wayFindingPath ->
            wpGraph = WPGraph()
            val wps: ArrayList<WPNode> = arrayListOf()
            // Points that toWPNode cannot convert are left out of the graph.
            wayFindingPath.nodes!!.forEach { wPoint ->
                wPoint.toWPNode()?.let { wpNode ->
                    wps.add(wpNode)
                }
            }
            wpGraph?.nodes = wps
        }

        mistCallbacks?.indoorLocationCallback?.onMapUpdated(map)
        mistCallbacks?.indoorLocationCallback?.onReceiveEvent(
            MistEvent.OnMapUpdate(
                map
            )
        )

        MistLogger.info("=> Current Map: " + map.name)
        if (map.geoRefParamsv2 == null)
            MistLogger.warn("Current Map: GeoRefParamsv2 is missing.")
    }

    fun getWayFindingPathTo(destination: Position): List<Node>? {
        var path: List<Node>? = null

        // A local copy ensures that the null check and the isConnected read use the same object
        // while the collector may be replacing it.
        val connection = wsConnection
        if (connection == null || !connection.isConnected) {
            mistCallbacks?.indoorLocationCallback?.onError(ErrorType.notConnected, ErrorType.notConnected.message())
            mistCallbacks?.indoorLocationCallback?.onReceiveEvent(MistEvent.OnError(ErrorType.notConnected))
            return path
        }
        // A new MistWayFinder is created per call and distances are computed before the path
        // query. A null graph falls through to the run branch.
        wpGraph?.let {
            // The start position is the latest snapped x and y; the 0.0 arguments are overwritten
            // straight away.
            val source = Position(0.0, 0.0)
            source.x = mistPoint.x
            source.y = mistPoint.y
            val helper = MistWayFinder()
            helper.setWpGraph(it)
            helper.updateDistance()
            path = helper.getWayFindingPathBetween(source, destination)
        } ?: run {
            mistCallbacks?.indoorLocationCallback?.onError(ErrorType.mapDataNotAvailable, ErrorType.mapDataNotAvailable.message())
            mistCallbacks?.indoorLocationCallback?.onReceiveEvent(MistEvent.OnError(ErrorType.mapDataNotAvailable))
            // Both error branches return null after reporting the error. The finder itself may
            // also return null.
            return path
        }

        return path
    }

    /**
     * This function is going to refresh the token by restarting the SDK with same config
     */
    private fun handleAuthFailure() {
        CoroutineScope(Dispatchers.Default).launch {
            // Without a stored config nothing happens. Otherwise there is a one-second pause
            // between stop and start.
            IndoorLocationManager.config?.let {
                IndoorLocationManager.stopSDK()
                delay(1000)
                IndoorLocationManager.startSDK(it)
            }
        }
    }

    /**
     * The message defaults to the error type's own message, and both the error callback and the
     * event carry the same error.
     */
    fun sendError(error: ErrorType, errorMessage: String = error.message()) {
        mistCallbacks?.indoorLocationCallback?.onError(error, errorMessage)
        mistCallbacks?.indoorLocationCallback?.onReceiveEvent(MistEvent.OnError(error))
    }
}
