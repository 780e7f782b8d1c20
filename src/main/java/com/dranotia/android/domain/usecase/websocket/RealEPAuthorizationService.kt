/*
 * Runs a mutual authorization handshake over a websocket and publishes each outcome as a
 * WSConnection on epDataFlow.wsConnectionFlow. Construction starts three collectors. The first
 * reacts to websocket-open events by checking the server certificate and sending HelloAuth. The
 * second routes EP_AUTH messages either to the hello-response check, which verifies the challenge
 * with OCRA and answers with AuthReply, or to the final authed result. The third watches published
 * connection states and counts general failures. Repeated failures within a short window also set
 * the session's authorization-failed flag and authFailureFlow.
 */
package com.dranotia.android.domain.usecase.websocket

import com.google.gson.Gson
import com.dranotia.android.Client
import com.dranotia.android.data.model.MutualChallengeResponse
import com.dranotia.android.data.model.OCRAAuthorizationPayload
import com.dranotia.android.data.model.WebsocketResponse
import com.dranotia.android.data.model.WebsocketSubject
import com.dranotia.android.data.model.response.AuthReplyResponse
import com.dranotia.android.data.model.response.HelloAuthResponse
import com.dranotia.android.data.source.remote.websocket.HandshakeUtils
import com.dranotia.android.data.source.remote.websocket.MistSSLCipherSuite
import com.dranotia.android.data.source.remote.websocket.MistWebsocket
import com.dranotia.android.data.source.remote.websocket.MistWebsocketListener
import com.dranotia.android.data.source.remote.websocket.OCRA
import com.dranotia.android.data.source.remote.websocket.WebsocketHelper
import com.dranotia.android.data.source.remote.websocket.WebsocketPayloadHandler
import com.dranotia.android.domain.model.websocket.DisconnectionReason
import com.dranotia.android.domain.model.websocket.WSConnection
import com.dranotia.android.domain.model.websocket.WebSocketOpenResponse
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.service.SessionService
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds the handshake state: the cipher suite and server certificate are written on open, and
 * counter is written when HelloAuth is sent. The hello response later reads all three, so those
 * steps must happen in that order.
 */
class RealEPAuthorizationService(
    private val mistWebsocket: MistWebsocket,
    private val mrc: MutualChallengeResponse,
    private val websocketListener: MistWebsocketListener,
    private val sessionService: SessionService,
    private val epDataFlow: EPDataFlow
) : EPAuthorizationService {
    /**
     * Becomes true only after a final reply with authed == true, and false on disconnect or on a
     * server-side failure.
     */
    private var connected = false
    private var cipherSuite: Int = 0
    /**
     * Millisecond timestamp sent in HelloAuth and passed into the OCRA payload, so both sides of
     * the check use the same value.
     */
    private var counter: Long = 0
    private var nextDateTime: Long = 0
    /**
     * Built from orgId and deviceId with dashes removed, for example orgId "o1" and deviceId
     * "ab-cd" give "o1.abcd".
     */
    private lateinit var id: String
    private lateinit var serverCertificate: Certificate
    /**
     * Timestamps of recorded authorization failures, used only by
     * isAuthorizationFailedLimitExceeded.
     */
    private val failedAuth = arrayListOf<Long>()
    /**
     * Timestamps of general failures seen on wsConnectionFlow, used by
     * isClosedConnectionLimitExceeded.
     */
    private val closedConnections = arrayListOf<Long>()
    lateinit var client: Client

    /**
     * Collectors start at construction, so open and message events can be handled before or after
     * connect is called.
     */
    init {
        setAllFlowCollectors()
        connectionStatus()
    }

    override fun connect(client: Client) {
        // client and id are set here and read later when HelloAuth and the OCRA payload are built.
        this.client = client
        id = "${client.orgId}.${client.deviceId?.replace("-", "")}"

        MistLogger.info("Connecting...")
        mistWebsocket.connect()
    }

    override fun disconnect() {
        // The connected flag is cleared right after asking the socket to close, without waiting
        // for a close event.
        mistWebsocket.disconnect()
        connected = false
    }

    override val isConnected get() = connected

    internal fun onOpen(webSocketOpenResponse: WebSocketOpenResponse) {
        // The negotiated suite name is mapped to an int that later goes into the OCRA payload.
        cipherSuite = MistSSLCipherSuite.getCipher(webSocketOpenResponse.cipherSuiteString)
        serverCertificate = webSocketOpenResponse.serverCertificate!!
        // HelloAuth is sent only when HandshakeUtils reports that the server certificate matches
        // the client certificate. Otherwise an AUTH_FAILURE state is published and counted toward
        // the failure limit.
        if (HandshakeUtils.isCertificateMatching(
                serverCertificate as X509Certificate, mistWebsocket.getClientCertificate() as X509Certificate)) {
            sendHelloAuth()
        } else {
            val error = CERTIFICATE_MISMATCH
            MistLogger.error(SERVER_CERT_MISMATCH)
            val message = DisconnectionReason.AUTH_FAILURE.apply { this.reason = error }
            val wsConnection = WSConnection(false, disconnectionReason = message, timestamp = System.currentTimeMillis())
            epDataFlow.wsConnectionFlow.value = wsConnection
            if (isAuthorizationFailedLimitExceeded()) {
                sessionService.setAuthorizationFailed(true)
                epDataFlow.authFailureFlow.value = true
            }
        }
    }

    internal fun onMessage(websocketResponse: WebsocketResponse) {
        processWebsocketMessage(websocketResponse)
    }

    private fun sendHelloAuth() {
        // The counter is refreshed before the payload is built, so each HelloAuth carries a new
        // timestamp that performAuthorization then reuses.
        updateCounter()
        try {
            val helloAuth = WebsocketPayloadHandler.getHelloAuthPayload(id, counter, mrc)
            send(helloAuth)
        } catch (e: Exception) {
            val error = StringBuilder(HELLO_AUTH_PAYLOAD_PARSING_ERROR)
            if (e.message.isNullOrBlank())
                MistLogger.error(error.toString())
            else
                MistLogger.error(error.append(e.message).toString())
        }
    }

    private fun updateCounter() {
        counter = Date().time
    }

    private fun send(bytes: ByteArray) = mistWebsocket.send(bytes)

    private fun processWebsocketMessage(websocketResponse: WebsocketResponse)  {
        MistLogger.debug(websocketResponse.toString())
        // Only the EP_AUTH subject is handled, and messages with any other subject are ignored.
        when(websocketResponse.subject) {
            WebsocketSubject.EP_AUTH.value -> {

                try {
                    // A hello response carries the server challenge, and any other EP_AUTH message
                    // is treated as the final authorization result.
                    if (WebsocketHelper.isHelloResponse(websocketResponse)) {
                        // The !! turns a null parse result into an exception, which the catch
                        // below logs.
                        val authReplyResponse = Gson().fromJson(websocketResponse.data, HelloAuthResponse::class.java)!!
                        performAuthorization(authReplyResponse)
                    } else {
                        val epAuthResponse = Gson().fromJson(websocketResponse.data, AuthReplyResponse::class.java)
                        MistLogger.debug(epAuthResponse.toString())
                        // Comparing with true treats a missing authed field the same as false.
                        if (epAuthResponse.authed == true) {
                            val wsConnection = WSConnection(true, timestamp = System.currentTimeMillis())
                            epDataFlow.wsConnectionFlow.value = wsConnection
                            connected = true
                            MistLogger.info("Connected.")
                        } else {
                            connected = false
                            val error = SERVER_SIDE_AUTH_FAILED
                            MistLogger.error(error)
                            val message = DisconnectionReason.AUTH_FAILURE.apply { this.reason = error }
                            val wsConnection = WSConnection(false, disconnectionReason = message, timestamp = System.currentTimeMillis())
                            epDataFlow.wsConnectionFlow.value = wsConnection
                            if (isAuthorizationFailedLimitExceeded()) {
                                sessionService.setAuthorizationFailed(true)
                                epDataFlow.authFailureFlow.value = true
                            }
                        }
                    }
                } catch (e: Exception) {
                    if (e.message.isNullOrBlank())
                        MistLogger.error(PARSING_ERROR_EP_AUTH)
                    else
                        MistLogger.error(e.message!!)
                }
            }
        }
    }

    private fun performAuthorization(authResponse: HelloAuthResponse) {
        // Without rs, qs and a positive datetimeNs the challenge cannot be checked. A positive
        // backoffMs is reported as SERVER_OVERLOADED with retryAfterMS, and anything else as
        // GENERAL_FAILURE, which connectionStatus counts.
        if (authResponse.rs.isNullOrBlank() || authResponse.qs.isNullOrBlank() || authResponse.datetimeNs <= 0) {
            if (authResponse.backoffMs != null && authResponse.backoffMs > 0) {
                val error = SERVER_OVERLOADED
                val backOffTime = authResponse.backoffMs
                val message = DisconnectionReason.SERVER_OVERLOADED.apply { this.reason = error }
                val wsConnection = WSConnection(isConnected = false, retryAfterMS = backOffTime, disconnectionReason = message, timestamp = System.currentTimeMillis())
                epDataFlow.wsConnectionFlow.value = wsConnection
            } else {
                val error = SERVER_FAILED_TO_RESPOND
                val message = DisconnectionReason.GENERAL_FAILURE.apply { this.reason = error }
                val wsConnection = WSConnection(isConnected = false, disconnectionReason = message, timestamp = System.currentTimeMillis())
                epDataFlow.wsConnectionFlow.value = wsConnection
            }
            return
        }

        // Exceptions while building or checking the payload, including a null client.secret, count
        // as a failed check. They are therefore reported as a client-side failure and recorded.
        val isAuth = try {
            // counter, cipherSuite and serverCertificate must come from this same connection's
            // open event and HelloAuth for the check to use consistent values.
            val ocraAuthPayload = OCRAAuthorizationPayload(client.secret!!, id, cipherSuite, serverCertificate, counter, authResponse, mrc)
            OCRA.isAuthenticatedFromClientSide(ocraAuthPayload)
        } catch (e: Exception) {
            val error = StringBuilder(HANDSHAKE_ERROR)
            if (e.message.isNullOrBlank())
                MistLogger.error(error.toString())
            else
                MistLogger.error(error.append(e.message).toString())
            false
        }

        if (isAuth) {
            // The reply is sent only after the server's challenge response checks out on the
            // client side, and the server then answers with the final authed message.
            sendAuthReply()
        } else {
            val error = CLIENT_SIDE_AUTH_FAILED
            MistLogger.error(error)
            val message = DisconnectionReason.AUTH_FAILURE.apply { this.reason = error }
            val wsConnection = WSConnection(false, disconnectionReason = message, timestamp = System.currentTimeMillis())
            epDataFlow.wsConnectionFlow.value = wsConnection
            if (isAuthorizationFailedLimitExceeded()) {
                sessionService.setAuthorizationFailed(true)
                epDataFlow.authFailureFlow.value = true
            }
        }
    }

    private fun sendAuthReply() {
        try {
            // The AuthReply is built from mrc and nextDateTime.
            val authResponse = WebsocketPayloadHandler.getAuthReplyPayload(mrc, nextDateTime)
            val authReply = authResponse
            send(authReply)
        } catch (e: Exception) {
            val error = StringBuilder(AUTH_REPLY_PAYLOAD_PARSING_ERROR)
            if (e.message.isNullOrBlank())
                MistLogger.error(error.toString())
            else
                MistLogger.error(error.append(e.message).toString())
        }
    }

    private fun setAllFlowCollectors() {
        setEpAuthFlowCollector()
        setWebsocketOpenFlowCollector()
    }

    private fun setWebsocketOpenFlowCollector() {
        // Each collector runs in its own scope on Dispatchers.Default, so open and message
        // handling run off the caller's thread and may overlap each other.
        CoroutineScope(Dispatchers.Default).launch {
            websocketListener.webSocketOpenFlow.collect {
                // Empty events are skipped.
                if (!it.isEmpty())
                    onOpen(it)
            }
        }
    }

    private fun setEpAuthFlowCollector() {
        CoroutineScope(Dispatchers.Default).launch {
            websocketListener.epAuthFlow.collect {
                // Empty messages are skipped.
                if (!it.isEmpty())
                    onMessage(it)
            }
        }
    }

    // Reports whether too many authorization failures were recorded; the record is reset when it does.
    private fun isAuthorizationFailedLimitExceeded(): Boolean {
        val currentTime = System.currentTimeMillis()
        // The limit is reached once the last three earlier failures fall within 10 seconds. The call that reports it
        // clears the list and does not record itself, so counting starts again from zero.
        if (failedAuth.size >= 3 && currentTime - failedAuth[failedAuth.size - 3] < 10000L) {
            failedAuth.clear()
            return true
        }
        failedAuth.add(currentTime)
        return false
    }

    /**
     * Uses the same three-in-ten-seconds rule as authorization failures. For example, with entries
     * at 0, 3000 and 6000 ms, a call at 9000 returns true and clears the list. A call at 12000
     * returns false and is recorded, because 12000 - 0 is at least 10000.
     */
    internal fun isClosedConnectionLimitExceeded(): Boolean {
        val currentTime = System.currentTimeMillis()
        if (closedConnections.size >= 3 && currentTime - closedConnections[closedConnections.size - 3] < 10000L) {
            closedConnections.clear()
            return true
        }
        closedConnections.add(currentTime)
        return false
    }

    private fun connectionStatus() {
        CoroutineScope(Dispatchers.Default).launch {
            epDataFlow.wsConnectionFlow.collect {
                // Only GENERAL_FAILURE states are counted. In this file they are published only
                // when a hello response lacks its challenge fields and gives no backoff.
                if (it?.disconnectionReason == DisconnectionReason.GENERAL_FAILURE) {
                    // When too many general failures happen close together, the outcome is the
                    // same as repeated authorization failures: the session is flagged and
                    // authFailureFlow is raised.
                    if (isClosedConnectionLimitExceeded()) {
                        sessionService.setAuthorizationFailed(true)
                        epDataFlow.authFailureFlow.value = true
                    }
                }
            }
        }
    }

    /**
     * Log messages and DisconnectionReason texts used by the failure branches above.
     */
    companion object {
        private const val HANDSHAKE_ERROR = "Auth Parsing failed. Invalid hello auth response. "
        private const val HELLO_AUTH_PAYLOAD_PARSING_ERROR =
            "Failed to send HelloAuth Request With Error: "
        private const val AUTH_REPLY_PAYLOAD_PARSING_ERROR =
            "Failed to send AuthReply Request With Error: "
        private const val PARSING_ERROR_EP_AUTH = "Auth Parsing failed. Invalid auth reply response."
        private const val CLIENT_SIDE_AUTH_FAILED = "Client side authentication failed."
        private const val SERVER_SIDE_AUTH_FAILED = "Server side authentication failed."
        private const val SERVER_OVERLOADED = "Server is overloaded"
        private const val SERVER_FAILED_TO_RESPOND = "Server Failed to Respond."
        private const val SERVER_CERT_MISMATCH = "Server and Client certificate mismatched"
        private const val CERTIFICATE_MISMATCH = "Certificate mismatch"
    }

}
