/*
 * Sends location requests over the websocket and turns the socket's replies into flow updates.
 * Construction starts two collectors on Dispatchers.Default. One parses EP responses into
 * epResponseFlow and the DR estimate. The other routes client messages to the virtual beacon or
 * zone notification flow by substring. Outgoing requests are JSON-encoded, wrapped with a rolling
 * handle, and sent as bytes.
 */
package com.dranotia.android.domain.usecase.websocket

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dranotia.android.data.source.remote.websocket.MistWebsocket
import com.dranotia.android.data.source.remote.websocket.MistWebsocketListener
import com.dranotia.android.data.source.remote.websocket.WebsocketPayloadHandler
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.domain.model.location.EPResponse
import com.dranotia.android.domain.model.location.VBeaconNotification
import com.dranotia.android.domain.model.location.ZoneNotification
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.service.DRService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RealEPLocationService(
    private val websocket: MistWebsocket,
    private val websocketListener: MistWebsocketListener,
    private val drService: DRService,
    private val epDataFlow: EPDataFlow,
) : EPLocationService {
    /**
     * Rolling request handle, kept in 1..127 and written only by the public send.
     */
    private var handleCounter = 0
    private fun send(bytes: ByteArray): Boolean {
        return websocket.send(bytes)
    }

    /**
     * Collectors start at construction, so listener messages are handled even before any request
     * is sent.
     */
    init {
        setEpLocationFlowCollector()
    }

    /*Adding collectors to get message from MistWebSocketListener */
    private fun setEpLocationFlowCollector() {
        // Each stream gets its own coroutine, so responses and notifications are read
        // concurrently.
        CoroutineScope(Dispatchers.Default).launch {
            websocketListener.epReqFlow.collect { mistWebsocketEvent ->
                val message = mistWebsocketEvent.data
                var epResponse: EPResponse? = null
                // Empty events are skipped; nothing is parsed or published.
                if (mistWebsocketEvent.isEmpty()) {
                    // ignore
                } else {
                    try {
                        MistLogger.verbose(">> EP response received")
                        val epResponseType = object : TypeToken<EPResponse>() {}.type
                        val gson = Gson()
                        // The estimate is published to epResponseFlow before the DR update, so
                        // observers get it even if updateDREstimateWith throws.
                        epResponse = gson.fromJson(message, epResponseType)

                        /*Send the location estimate to flow observer*/
                        epDataFlow.epResponseFlow.value = epResponse

                        /*update dr estimate*/
                        drService.updateDREstimateWith(epResponse!!)
                    } catch (e: Exception) {
                        // Parse or DR errors are logged and that event dropped; collection
                        // continues with later messages.
                        MistLogger.error("Location Response Parsing Failed!. " + e.message)
                    }
                }
            }
        }

        CoroutineScope(Dispatchers.Default).launch {
            websocketListener.epClientMsgFlow.collect { mistWebsocketEvent ->
                val message = mistWebsocketEvent.data
                var vbNotification: VBeaconNotification? = null
                var zoneNotification: ZoneNotification? = null
                if (mistWebsocketEvent.isEmpty()) {
                    // ignore
                } else {
                    try {
                        val gson = Gson()
                        // Routing is by substring of the raw text. A message containing
                        // "zone-event-vb" goes to the beacon flow even if it also has
                        // "zones-events"; one with neither is ignored silently.
                        if (message.contains("zone-event-vb")) {
                            val vbNotificationType = object : TypeToken<VBeaconNotification>() {}.type
                            vbNotification =
                                gson.fromJson(message, vbNotificationType)
                            // tryEmit never suspends; its result is ignored, so an event is lost
                            // when the buffer is full.
                            epDataFlow.vBeaconNotificationFlow.tryEmit(vbNotification)
                        } else if (message.contains("zones-events")) {
                            val zoneNotificationType = object : TypeToken<ZoneNotification>() {}.type
                            zoneNotification =
                                gson.fromJson(message, zoneNotificationType)
                            epDataFlow.zoneNotificationFlow.tryEmit(zoneNotification)
                        }
                    } catch (e: Exception) {
                        MistLogger.error("Notification Response Parsing Failed with error: " + e.message)
                    }
                }
            }
        }
    }

    override fun send(epRequest: EPRequest) {
        handleCounter++
        if (handleCounter < 1 || handleCounter > 127) handleCounter = 1
        // Encoding and sending share one try, so failures are logged rather than thrown.
        try {
            val payload = WebsocketPayloadHandler.getEPRequestPayload(
                handleCounter,
                Gson().toJson(epRequest)
            )

            // send request
            send(payload)
            // Logged whether or not websocket.send reported success.
            MistLogger.verbose(">> EP request sent handle = $handleCounter")
        } catch (e: Exception) {
            MistLogger.error("Failed to encode EPMessageRequest With Error:" + e.message)
        }
    }
}
