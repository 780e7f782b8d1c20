/*
 * Wraps one OkHttp websocket behind the MistWebsocket interface. connect() gets an OkHttpClient
 * from the injected client holder and opens a socket for the fixed request, with every callback
 * going to the separate OkhttpWebsocketListener. send() and disconnect() act on the socket kept
 * from the latest connect().
 */
package com.dranotia.android.data.source.remote.websocket.external

import com.dranotia.android.data.source.remote.websocket.MistWebsocket
import com.dranotia.android.data.source.remote.websocket.MistWebsocketClient
import com.dranotia.android.domain.usecase.logging.MistLogger
import java.security.cert.Certificate
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

internal class OkhttpWebsocket(
    private val websocketClient: MistWebsocketClient<OkHttpClient>,
    private val okhttpWebsocketListener: OkhttpWebsocketListener,
    private val request: Request
) : WebSocketListener(), MistWebsocket {

    private var webSocket: WebSocket? = null

    override fun connect() {
        val client = websocketClient.getWebsocketClient()
        // OkHttp opens the connection asynchronously, so send() stops returning false as soon as
        // this assignment runs, possibly before the handshake completes.
        webSocket = client.newWebSocket(request, okhttpWebsocketListener)
    }

    override fun disconnect() {
        // The reference is kept after cancel(), so a later send() reaches the cancelled socket and
        // gets false from OkHttp instead of hitting the null check.
        webSocket?.cancel()
    }

    override fun getClientCertificate(): Certificate {
        return websocketClient.getClientCertificate()
    }

    override fun send(text: ByteArray): Boolean {
        val webSocket = this.webSocket
        if (webSocket == null) {
            MistLogger.verbose("Disconnected from Mist. Can't send request.")
            return false
        }
        // Sends the whole array as one binary frame; true only means OkHttp queued it.
        return webSocket.send(text.toByteString(offset = 0, byteCount = text.size))
    }
}
