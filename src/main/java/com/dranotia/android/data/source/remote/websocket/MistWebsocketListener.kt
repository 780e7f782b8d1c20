/*
 * Exposes websocket events as separate flows: one for the socket opening and five
 * WebsocketResponse flows, epAuthFlow through epTelemetryFlow, each collectable on its own.
 */
package com.dranotia.android.data.source.remote.websocket

import com.dranotia.android.data.model.WebsocketResponse
import com.dranotia.android.domain.model.websocket.WebSocketOpenResponse
import kotlinx.coroutines.flow.Flow

interface MistWebsocketListener {
    val webSocketOpenFlow: Flow<WebSocketOpenResponse>
    val epAuthFlow: Flow<WebsocketResponse>
    val epClientMsgFlow: Flow<WebsocketResponse>
    val epReqFlow: Flow<WebsocketResponse>
    val epRestFlow: Flow<WebsocketResponse>
    val epTelemetryFlow: Flow<WebsocketResponse>
}
