/*
 * Sends REST-style queries over the websocket and turns their replies into values published on
 * EPDataFlow. Each public request method fills an InternalRESTAPI URL template, and sendRestQuery
 * tags the request with an integer handle kept per request type. A coroutine started at
 * construction collects epRestFlow, uses each reply's handle to recover the request type, parses
 * the JSON data with Gson and writes the result to the matching flow. A site search reply triggers
 * device and map requests for every returned site, and numOfSitesRemaining counts map replies so
 * that a completion value can be published after the last one.
 */
package com.dranotia.android.domain.usecase.websocket

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dranotia.android.Client
import com.dranotia.android.MistMap
import com.dranotia.android.data.model.WebsocketResponse
import com.dranotia.android.data.model.request.SiteSearchRequest
import com.dranotia.android.data.source.remote.websocket.InternalRESTAPI
import com.dranotia.android.data.source.remote.websocket.MistWebsocket
import com.dranotia.android.data.source.remote.websocket.MistWebsocketListener
import com.dranotia.android.data.source.remote.websocket.WebsocketPayloadHandler
import com.dranotia.android.data.source.remote.websocket.restURL
import com.dranotia.android.domain.model.websocket.Device
import com.dranotia.android.domain.model.websocket.Site
import com.dranotia.android.domain.model.websocket.VirtualBeacon
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.service.DRService
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Callers only issue requests and return; results arrive later through epDataFlow, and parse
 * failures are only logged.
 */
class RealEPRestService(
    private val websocket: MistWebsocket,
    private val websocketListener: MistWebsocketListener,
    val drService: DRService,
    val epDataFlow: EPDataFlow,
) : EPRestService {

    private fun send(bytes: ByteArray) = websocket.send(bytes)

    /**
     * Next unused handle; it grows by one for each request type seen for the first time, so
     * handles start at 0.
     */
    private var restHandleCounter = 0
    /**
     * Holds at most one entry per request type, because sendRestQuery reuses an existing handle
     * instead of adding a second one; the collector reads it to route replies.
     */
    val restHandlerToTypeMapping = hashMapOf<Int, InternalRESTAPI>()

    /**
     * getMaps replaces this with a new counter set to the number of sites, and each MAPS reply
     * decrements it.
     */
    @Volatile
    var numOfSitesRemaining = AtomicInteger(0)

    init {
        // Starts collecting replies as soon as the object exists, so no reply handling depends on
        // a later call.
        setEpRestFlowCollector()
    }

    override fun getSites(siteSearchRequest: SiteSearchRequest) {
        // The Eddystone UIDs go into a JSON object whose text is placed into the SITES_SEARCH URL
        // template.
        val body = mutableMapOf("eddystone_uids" to siteSearchRequest.getEddystoneUids())
        val json = JSONObject(body)

        sendRestQuery(
            String.format(InternalRESTAPI.SITES_SEARCH.restURL(), json.toString()),
            InternalRESTAPI.SITES_SEARCH
        )

        MistLogger.verbose("Request - Site Search")
    }

    override fun getMaps(sites: List<Site>) {

        // Set before any map request goes out, so each reply decrements a count that already
        // includes its own site; for 3 sites it starts at 3.
        numOfSitesRemaining = AtomicInteger(sites.size)

        sites.forEach {
            // One MAPS request per site, and every one of them shares the single MAPS handle.
            sendRestQuery(String.format(InternalRESTAPI.MAPS.restURL(), it.id), InternalRESTAPI.MAPS)

            MistLogger.verbose("Request - Get Maps for Site ${it.id}")
        }
    }

    override fun getDevices(sites: List<Site>) {
        // Sends one request per site; the replies are all routed to the DEVICES branch because
        // they share one handle.
        sites.forEach {
            sendRestQuery(
                String.format(InternalRESTAPI.DEVICES.restURL(), it.id),
                InternalRESTAPI.DEVICES
            )

            MistLogger.verbose("Request - Get Devices for Site ${it.id} ")
        }
    }

    override fun getVirtualBeacons(mapId: String) {
        sendRestQuery(
            String.format(InternalRESTAPI.VIRTUAL_BEACONS.restURL(), mapId),
            InternalRESTAPI.VIRTUAL_BEACONS
        )

        MistLogger.verbose("Request - Get VirtualBeacons for Map $mapId")
    }

    /**
     * Its reply and the UPDATE_SELF reply both end up in clientFlow.
     */
    override fun getSelf() {
        sendRestQuery(InternalRESTAPI.SELF.restURL(), InternalRESTAPI.SELF)

        MistLogger.verbose("Request - Get Client")
    }

    override fun updateSelf(name: String) {
        // The new name travels as a JSON object placed into the UPDATE_SELF URL template.
        val body = mutableMapOf("name" to name)
        val json = JSONObject(body)

        sendRestQuery(
            String.format(InternalRESTAPI.UPDATE_SELF.restURL(), json.toString()),
            InternalRESTAPI.UPDATE_SELF
        )

        MistLogger.verbose("Request - Update Client")
    }

    /**
     * Gives every request of the same type the same handle. For example, a first getSites call
     * stores SITES_SEARCH under 0, then getMaps stores MAPS under 1, and all later MAPS requests
     * reuse handle 1.
     */
    private fun sendRestQuery(request: String, type: InternalRESTAPI) {

        val handle: Int

        if (restHandlerToTypeMapping.containsValue(type)) {
            var key = 0
            // Only one key can hold this type, so the scan ends with that key in place;
            // return@forEach only skips to the next entry.
            restHandlerToTypeMapping.forEach { (k, v) ->
                if (v == type) {
                    key = k
                    return@forEach
                }
            }
            handle = key
        } else {
            // First use of this type: record it under the current counter value, then advance the
            // counter.
            restHandlerToTypeMapping[restHandleCounter] = type
            handle = restHandleCounter
            restHandleCounter += 1
        }

        send(WebsocketPayloadHandler.getSiteSearchPayload(handle, request))
    }

    private fun setEpRestFlowCollector() {

        // Replies are handled one at a time in emission order, so a suspension inside any branch
        // holds back every later reply.
        CoroutineScope(Dispatchers.Default).launch {

            websocketListener.epRestFlow.collect {

                // Empty replies are skipped without a lookup.
                if (!it.isEmpty()) {

                    // Resolves the handle to its stored type, then finds the enum constant with
                    // the same value; an unknown handle gives null and falls into the else branch,
                    // so that reply is dropped.
                    when (restHandlerToTypeMapping[it.handle]?.value?.let { value ->
                        InternalRESTAPI.values().firstOrNull { restApi ->
                            restApi.value == value
                        }
                    }) {

                        InternalRESTAPI.SITES_SEARCH -> {

                            val siteListType = object : TypeToken<List<Site>>() {}.type

                            try {
                                val sitesList: List<Site> =
                                    Gson().fromJson(it.data, siteListType)

                                MistLogger.verbose(
                                    "Site Search Response Received => ${sitesList.map { it.name }}",
                                )

                                // Devices and maps are requested before the site list is
                                // published; getMaps also resets the map counter for this site
                                // list.
                                getDevices(sitesList)
                                getMaps(sitesList)

                                // If parsing throws, none of these steps run, so no follow-up
                                // requests are sent.
                                epDataFlow.siteSearchFlow.value = sitesList

                            } catch (exception: Exception) {
                                MistLogger.error("Site Search Response Parsing Failed with error:  ${exception.message}")
                            }
                        }

                        InternalRESTAPI.MAPS -> {

                            // Counted before parsing, so a map reply that fails to parse still
                            // counts toward completion.
                            numOfSitesRemaining.decrementAndGet()

                            val mapsListType = object : TypeToken<List<MistMap>>() {}.type

                            try {
                                val mapsList: List<MistMap> = Gson().fromJson(
                                    it.data,
                                    mapsListType
                                )

                                // Each site's maps replace the previous value instead of being
                                // merged, so the flow only holds the most recently received list.
                                epDataFlow.mapsFlow.value = mapsList

                                // Suspends this collector for a second, which also delays handling
                                // of any replies queued after this one.
                                delay(1000)

                                // Signal once maps for all sites have been received
                                if (numOfSitesRemaining.get() <= 0) {
                                    // With 3 sites the counter goes 3, 2, 1, 0, so only the third
                                    // reply reaches this; a later getMaps call resets the counter
                                    // for its own site list.
                                    epDataFlow.mapsRemainingFormSitesFlow.value = 0
                                }

                                // Runs for every map reply, not only the last one.
                                drService.updateMaps(mapsList)

                                MistLogger.verbose(
                                    "All Maps Received => ${mapsList.map { it.name }}",
                                )

                            } catch (exception: Exception) {

                                MistLogger.error("Maps Response Parsing Failed with error:  ${exception.message}")
                            }
                        }

                        InternalRESTAPI.DEVICES -> {

                            val devicesListType = object : TypeToken<List<Device>>() {}.type

                            try {
                                val devicesList: List<Device> = Gson().fromJson(
                                    it.data,
                                    devicesListType
                                )

                                // As with maps, each site's device reply overwrites the previous
                                // list.
                                epDataFlow.devicesFlow.value = devicesList

                                MistLogger.verbose(
                                    "Devices Response Received => ${devicesList.map { it.id }}",
                                )

                            } catch (exception: Exception) {
                                MistLogger.error("Devices Response Parsing Failed with error:  ${exception.message}")
                            }
                        }

                        InternalRESTAPI.VIRTUAL_BEACONS -> {

                            val virtualBeaconListType =
                                object : TypeToken<List<VirtualBeacon>>() {}.type

                            try {
                                val virtualBeaconList: List<VirtualBeacon> = Gson().fromJson(
                                    it.data,
                                    virtualBeaconListType
                                )

                                // The parsed list replaces the flow's current value.
                                epDataFlow.virtualBeaconFlow.value = virtualBeaconList

                                MistLogger.verbose(
                                    "Virtual Beacons Response Received => ${virtualBeaconList.map { it.name }}",
                                )

                            } catch (exception: Exception) {
                                MistLogger.error("Virtual Beacons Response Parsing Failed with error:  ${exception.message}")
                            }
                        }

                        InternalRESTAPI.SELF -> {

                            val clientType =
                                object : TypeToken<Client>() {}.type

                            try {
                                val clientData = Gson().fromJson<Client>(it.data, clientType)

                                // A Client parsed here replaces whatever the last SELF or
                                // UPDATE_SELF reply stored.
                                epDataFlow.clientFlow.value = clientData

                                MistLogger.verbose("Get Client - Response Received => $clientData")

                            } catch (exception: Exception) {
                                MistLogger.error("Get Client Response Parsing Failed with error:  ${exception.message}")
                            }
                        }

                        InternalRESTAPI.UPDATE_SELF -> {

                            val clientType =
                                object : TypeToken<Client>() {}.type

                            try {
                                val clientData = Gson().fromJson<Client>(it.data, clientType)

                                // Shares clientFlow with SELF, so collectors cannot tell from the
                                // value alone which request produced it.
                                epDataFlow.clientFlow.value = clientData

                                MistLogger.verbose("Update Client - Response Received => $clientData")

                            } catch (exception: Exception) {
                                MistLogger.error("Update Client Response Parsing Failed with error:  ${exception.message}")
                            }
                        }
                        else -> {}
                    }
                }
            }
        }
    }
}
