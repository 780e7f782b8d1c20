/*
 * Contract to connect a client, disconnect, and report whether connected.
 */
package com.dranotia.android.domain.usecase.websocket

import com.dranotia.android.Client

interface EPAuthorizationService {
    fun connect(client: Client)

    fun disconnect()

    val isConnected: Boolean
}
