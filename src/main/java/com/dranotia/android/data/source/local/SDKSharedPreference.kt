/*
 * Implements LocalDataSource by passing both calls straight to the injected SessionService, so
 * storage and any null result are decided there.
 */
package com.dranotia.android.data.source.local

import com.dranotia.android.Client
import com.dranotia.android.domain.model.ClientSession
import com.dranotia.android.domain.usecase.service.SessionService

class SDKSharedPreference(private val sessionService: SessionService): LocalDataSource {

    override fun getSession(): ClientSession? {
        return sessionService.getSession()
    }

    override fun saveSession(client: Client) {
        sessionService.setClient(client)
    }

}
