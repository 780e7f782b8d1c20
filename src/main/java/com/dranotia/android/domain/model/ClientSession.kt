/*
 * Holds the enrolled client, its enrollment time, token and auth-failure flag; a top-level helper
 * tells whether the enrollment is under 24 hours old.
 */
package com.dranotia.android.domain.model

import com.dranotia.android.Client
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The enrolled session, stored encrypted per token.
 */
class ClientSession(
    var client: Client? = null,
    var lastEnrolledAt: Date? = null,
    var authorizationFailed: Boolean = false,
    var token: String? = null
) {
    fun isAuthorizationFailed() = authorizationFailed
}

/**
 * False when there is no last time; 23 hours gives true and exactly 24 hours gives false.
 */
fun isDifferenceLessThan24Hours(current: Date, last: Date?): Boolean =
    last != null && current.time - last.time < TimeUnit.HOURS.toMillis(24)
