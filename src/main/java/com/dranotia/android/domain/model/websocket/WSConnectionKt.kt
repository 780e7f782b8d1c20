@file:JvmName("WSConnectionKt")

package com.dranotia.android.domain.model.websocket

/**
 * Returns true only when disconnected, retry is allowed, and the back-off window has fully passed.
 */
fun WSConnection.shouldReconnect(): Boolean {
    // if a valid connection found, doesn't reconnect
    if (isConnected) return false
    // if retry doesn't make sense, cancel
    disconnectionReason?.run {
        // A null disconnectionReason does not block reconnecting.
        if (!shouldRetry) return false
    }
    return (System.currentTimeMillis() > timestamp + retryAfterMS)
}

/**
 * Negative once the window has passed, e.g. timestamp 1000, retry 500, now 2000 gives -500.
 */
fun WSConnection.remainingBackOffTime(): Long {
    return timestamp + retryAfterMS - System.currentTimeMillis()
}
