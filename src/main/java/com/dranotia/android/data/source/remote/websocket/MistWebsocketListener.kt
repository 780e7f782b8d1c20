package com.dranotia.android.data.source.remote.websocket

import com.dranotia.android.data.model.WebsocketResponse
import com.dranotia.android.domain.model.websocket.WebSocketOpenResponse
import kotlinx.coroutines.flow.Flow

/**
 * One flow per incoming message stream, so each consumer collects only its own traffic.
 */
interface MistWebsocketListener {
    fun getWebSocketOpenFlow() : Flow<WebSocketOpenResponse>
    fun getEpAuthFlow(): Flow<WebsocketResponse>
    fun getEpClientMsgFlow(): Flow<WebsocketResponse>
    fun getEpReqFlow(): Flow<WebsocketResponse>
    fun getEpRestFlow(): Flow<WebsocketResponse>
    fun getEpTelemetryFlow(): Flow<WebsocketResponse>
}
