/*
 * Contract to store a Client and read back a ClientSession, possibly null.
 */
package com.dranotia.android.data.source.local

import com.dranotia.android.Client
import com.dranotia.android.domain.model.ClientSession

interface LocalDataSource{
    fun saveSession(client: Client)
    fun getSession(): ClientSession?
}
