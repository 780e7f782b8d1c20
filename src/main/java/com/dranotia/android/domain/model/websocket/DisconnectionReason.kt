/*
 * Lists why a connection closed and whether to retry. Each constant holds one shared, mutable code
 * and reason.
 */
package com.dranotia.android.domain.model.websocket

enum class DisconnectionReason(val shouldRetry: Boolean, var code: Int = 0, var reason: String = "") {
    AUTH_FAILURE(false),
    SERVER_OVERLOADED(true),
    GENERAL_DISCONNECTION(true),
    GENERAL_FAILURE(true)
}
