/*
 * Contract for storing and reading the client session, the client UUID and the
 * authorization-failed flag.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.domain.model.ClientSession

interface SessionService {
    fun getClientUUID(): String?

    @Throws(Exception::class)
    fun setClient(client: Client)

    fun getSession(): ClientSession?

    fun setAuthorizationFailed(status : Boolean)
}
