/*
 * Contract for sending an EPRequest to the location service.
 */
package com.dranotia.android.domain.usecase.websocket

import com.dranotia.android.domain.model.location.EPRequest

interface EPLocationService {
    fun send(epRequest: EPRequest)
}
