/*
 * Contract for the EP connection: start, stop and reconnect for a Client, a WSConnection accessor,
 * outgoing EP requests, site and internal-data queries, and virtual beacon fetches by map id. It
 * also offers client info Flows and a mutable isPreviouslyConnected flag.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.data.model.request.SiteSearchRequest
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.domain.model.websocket.WSConnection

import kotlinx.coroutines.flow.Flow

interface EPService {
    fun getClientInfo(): Flow<Client?>
    fun updateClientInfo(name : String) : Flow<Client?>
    fun start(client: Client)
    fun stop()
    fun connection(): WSConnection
    fun fetchVirtualBeacons(mapId: String)
    fun reconnect(client: Client)
    fun sendEPRequest(epRequest: EPRequest)
    fun sendSitesAndInternalDataQuery(siteSearchRequest: SiteSearchRequest)
    var isPreviouslyConnected: Boolean
}
