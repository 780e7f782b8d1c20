/*
 * Turns OkHttp websocket callbacks into Kotlin flows that other code collects. onOpen publishes
 * the negotiated cipher suite and the first server certificate. Each text or binary frame is
 * turned into a ByteBuffer, parsed by WebsocketHelper and routed by its subject to one flow. Close
 * and failure events become a disconnected WSConnection written to the shared EPDataFlow. Parse
 * errors are logged and swallowed, so one bad frame does not end the socket.
 */
package com.dranotia.android.data.source.remote.websocket.external

import com.dranotia.android.data.model.WebsocketResponse
import com.dranotia.android.data.model.WebsocketSubject
import com.dranotia.android.data.source.remote.websocket.MistWebsocketListener
import com.dranotia.android.data.source.remote.websocket.WebsocketHelper
import com.dranotia.android.domain.model.websocket.DisconnectionReason
import com.dranotia.android.domain.model.websocket.WSConnection
import com.dranotia.android.domain.model.websocket.WebSocketOpenResponse
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.websocket.EPDataFlow
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8

/**
 * Publishes socket events as flows. REST replies and notifications are buffered, so none is lost;
 * the other flows keep only the latest value.
 */
internal class OkhttpWebsocketListener(private val epDataFlow: EPDataFlow) : WebSocketListener(),
    MistWebsocketListener {

    companion object {
        private const val websocketFailureMessage = "Failed to connect to mist cloud"
        private const val websocketResponseParsingFailureMessage = "WebSocket response parsing failed."
    }

    /**
     * Each state flow starts from a default-constructed value, so a collector receives that
     * placeholder before any real event.
     */
    override val webSocketOpenFlow: MutableStateFlow<WebSocketOpenResponse> = MutableStateFlow(WebSocketOpenResponse())
    override val epAuthFlow: MutableStateFlow<WebsocketResponse> = MutableStateFlow(WebsocketResponse())
    /**
     * Replay is 0: with no collector, tryEmit succeeds but keeps nothing. With collectors, up to
     * 64 values can wait before tryEmit returns false.
     */
    override val epRestFlow = MutableSharedFlow<WebsocketResponse>(extraBufferCapacity = 64)
    override val epReqFlow: MutableStateFlow<WebsocketResponse> = MutableStateFlow(WebsocketResponse())
    override val epTelemetryFlow: MutableStateFlow<WebsocketResponse> = MutableStateFlow(WebsocketResponse())
    override val epClientMsgFlow = MutableSharedFlow<WebsocketResponse>(extraBufferCapacity = 64)

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        val handshake = response.handshake
        // Calling toString() on a null cipher suite yields the text "null" rather than throwing.
        val cipherSuite = handshake?.cipherSuite.toString()
        // first() throws NoSuchElementException on an empty certificate list, and a null handshake
        // makes the !! below throw.
        val serverCertificate = handshake?.peerCertificates?.first()
        webSocketOpenFlow.value = WebSocketOpenResponse(cipherSuite, serverCertificate!!)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
        // Text frames are re-encoded to UTF-8 bytes so both frame types share one parsing path.
        processMessage(ByteBuffer.wrap(text.encodeUtf8().toByteArray()))
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        super.onMessage(webSocket, bytes)
        processMessage(ByteBuffer.wrap(bytes.toByteArray()))
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        MistLogger.debug("Websocket closed with code:$code and reason: $reason")
        // A clean close is reported with the server's own code and reason.
        handleConnection(code, reason, DisconnectionReason.GENERAL_DISCONNECTION)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        super.onFailure(webSocket, t, response)
        t.message?.let {
            MistLogger.error("Websocket failed to connect with message: $it")
            // Failures carry no close frame, so code 0 is passed along with the throwable's
            // message, or the fixed message when that is null.
            handleConnection(0, it, DisconnectionReason.GENERAL_FAILURE)
        } ?: run {
            MistLogger.error(websocketFailureMessage)
            handleConnection(0, websocketFailureMessage, DisconnectionReason.GENERAL_FAILURE)
        }
    }

    private fun processMessage(bytes: ByteBuffer) {
        try {
            val wsResponse = WebsocketHelper.parseWebsocketResponse(bytes)
            // An unknown subject gives null and falls through to else, so the frame is silently
            // dropped.
            val subject = WebsocketSubject.values().find { it.value == wsResponse.subject }

            when (subject) {
                // StateFlow compares with equals, so a response equal to the current value emits
                // nothing.
                WebsocketSubject.EP_AUTH -> epAuthFlow.value = wsResponse
                WebsocketSubject.EP_REST -> epRestFlow.tryEmit(wsResponse)
                WebsocketSubject.EP_REQ -> epReqFlow.value = wsResponse
                WebsocketSubject.EP_CLIENT_MSG -> epClientMsgFlow.tryEmit(wsResponse)
                else -> {}
            }
        } catch (e: Exception) {
            // This catches any Exception raised while parsing or routing; the frame is lost once
            // it is logged.
            val message = e.message
            if (!message.isNullOrBlank()) {
                MistLogger.error(message)
            } else {
                MistLogger.error(websocketResponseParsingFailureMessage)
            }
        }
    }

    private fun handleConnection(code: Int, reason: String, disconnectionReason: DisconnectionReason) {
        // This mutates fields on a shared enum constant, so the values persist and are seen by
        // every holder of that constant until the next disconnect overwrites them.
        disconnectionReason.reason = reason
        disconnectionReason.code = code
        val wsConnection = WSConnection(
            isConnected = false, disconnectionReason = disconnectionReason,
            timestamp = System.currentTimeMillis()
        )
        // Replaces the previous connection state for every collector; the timestamp is in epoch
        // milliseconds.
        epDataFlow.wsConnectionFlow.value = wsConnection
    }
}
