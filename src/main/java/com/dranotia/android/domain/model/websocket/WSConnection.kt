package com.dranotia.android.domain.model.websocket

/**
 * timestamp marks when the back-off window starts; the next attempt waits until timestamp +
 * retryAfterMS.
 */
class WSConnection(
    var isConnected: Boolean = false,
    var retryAfterMS: Long = 0, // set to 0 disable backoff
    var disconnectionReason: DisconnectionReason? = null, // stops reconnecting when its shouldRetry is false
    var timestamp: Long
)
