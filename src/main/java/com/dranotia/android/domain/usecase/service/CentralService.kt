/*
 * Contract for the central service: start and stop for a Client, read or update client info as
 * Flows, and expose its CentralCallbackManager.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.domain.usecase.CentralCallbackManager

import kotlinx.coroutines.flow.Flow

interface CentralService{
    fun getClientInfo(): Flow<Client?>
    fun start(client: Client)
    fun getCentralCallbackManager() : CentralCallbackManager
    fun stop()
    fun updateClientInfo(name: String) : Flow<Client?>
}
