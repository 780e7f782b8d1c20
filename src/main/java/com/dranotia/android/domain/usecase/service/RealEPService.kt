/*
 * Manages one location-service connection. start, stop and reconnect drive the authorization
 * service's connect and disconnect. A background collector of the socket state flow keeps the held
 * connection and status in step and reports connectivity to drService. Site, virtual-beacon,
 * location and client-info requests go out only while the held connection reads as connected;
 * otherwise they are dropped without notice. When the server is overloaded, start is routed
 * through reconnect so the back-off is honoured. The collector is launched from init and runs for
 * the object's lifetime.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.data.model.request.SiteSearchRequest
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.domain.model.websocket.DisconnectionReason
import com.dranotia.android.domain.model.websocket.WSConnection
import com.dranotia.android.domain.model.websocket.remainingBackOffTime
import com.dranotia.android.domain.model.websocket.shouldReconnect
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.websocket.EPDataFlow
import com.dranotia.android.domain.usecase.websocket.EPServiceContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch

internal class RealEPService(
    private val epServiceContainer: EPServiceContainer,
    private val epDataFlow: EPDataFlow
) : EPService {

    /**
     * Starts as disconnected, so every send method is a no-op until the socket flow publishes its
     * first state.
     */
    private var wsConnection: WSConnection = WSConnection(false, 0L, null, System.currentTimeMillis())
    override var isPreviouslyConnected: Boolean = false
    private var status: EPServiceStatus = EPServiceStatus.NOT_CONNECTED

    init {
        connectionStatus()
    }

    override fun start(client: Client) {
        // When overloaded, reconnect decides whether the back-off has elapsed; otherwise a second
        // connect is skipped while one is already in progress.
        if (status == EPServiceStatus.OVERLOADED) {
            reconnect(client)
        }else if (status != EPServiceStatus.CONNECTING) {
            epServiceContainer.epAuthorizationService.connect(client)
            status = EPServiceStatus.CONNECTING
        }
    }

    override fun stop() {
        epServiceContainer.epAuthorizationService.disconnect()
        status = EPServiceStatus.NOT_CONNECTED
        // Marks the held connection down at once, so sends stop before the socket flow reports the
        // disconnect.
        wsConnection.isConnected = false
    }

    override fun connection(): WSConnection {
        return wsConnection
    }

    override fun sendSitesAndInternalDataQuery(siteSearchRequest: SiteSearchRequest) {
        if (wsConnection.isConnected) epServiceContainer.epRestService.getSites(
            siteSearchRequest
        )
    }

    override fun fetchVirtualBeacons(mapId: String) {
        if (wsConnection.isConnected) epServiceContainer.epRestService.getVirtualBeacons(
            mapId
        )
    }

    override fun sendEPRequest(epRequest: EPRequest) {
        if (wsConnection.isConnected) epServiceContainer.epLocationService.send(epRequest)
    }

    /**
     * The returned flow sends the request once collected and gives its reply: the next client,
     * not the one held now.
     */
    override fun getClientInfo(): Flow<Client?> {
        // The value is captured before subscribing so the filter passes only a client object that
        // is not this one by identity; if the socket is down no request is sent and the flow waits
        // for some other change.
        val current = epDataFlow.clientFlow.value
        return epDataFlow.clientFlow.onSubscription {
            if (wsConnection.isConnected) epServiceContainer.epRestService.getSelf()
        }.filter { it !== current }.take(1)
    }

    override fun updateClientInfo(name: String): Flow<Client?> {
        val current = epDataFlow.clientFlow.value
        // Same pattern as getClientInfo, with updateSelf(name) sent once the subscriber is
        // registered.
        return epDataFlow.clientFlow.onSubscription {
            if (wsConnection.isConnected) epServiceContainer.epRestService.updateSelf(name)
        }.filter { it !== current }.take(1)
    }

    override fun reconnect(client: Client) {
        if(wsConnection.shouldReconnect() && status != EPServiceStatus.CONNECTING) {
            // Resetting to NOT_CONNECTED first is what lets start reach connect; leaving
            // OVERLOADED would send start straight back here.
            status = EPServiceStatus.NOT_CONNECTED
            MistLogger.info("Reconnecting to Mist...")
            start(client)
        }else {
            if(wsConnection.remainingBackOffTime() > 0)  {
                MistLogger.error("Server is overloaded. MistSDK will retrying connection after ${wsConnection.remainingBackOffTime() / 1000} seconds.")
            }
        }
    }

    private fun connectionStatus() {
        // Track socket state updates; they are ignored while a back-off period is still running
        CoroutineScope(Dispatchers.Default).launch {
            epDataFlow.wsConnectionFlow.collect {
                if (it != null) {
                    if (wsConnection.remainingBackOffTime() <= 0 ) {
                        // SERVER_OVERLOADED wins over isConnected: a state with that reason and
                        // isConnected true still yields OVERLOADED.
                        status =  when(it.disconnectionReason) {
                            DisconnectionReason.SERVER_OVERLOADED -> EPServiceStatus.OVERLOADED
                            else -> when(it.isConnected) {
                                true -> EPServiceStatus.CONNECTED
                                false -> EPServiceStatus.NOT_CONNECTED
                            }
                        }
                        wsConnection = it
                        // isPreviouslyConnected only turns true here; stop does not reset it.
                        if (it.isConnected) isPreviouslyConnected = true
                        epServiceContainer.drService.setConnection(it.isConnected)
                    }
                }
            }
        }
    }
}
