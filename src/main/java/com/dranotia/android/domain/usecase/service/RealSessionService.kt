/*
 * Persists the client session encrypted in shared preferences under the configured token. A
 * session is serialised to JSON with Gson and encrypted with a crypter built from the token; on
 * read it is decrypted and parsed. init sets up the crypter and the stored client UUID before any
 * other call can run. setClient and setAuthorizationFailed each read the current session, change
 * it and write it back whole.
 */
package com.dranotia.android.domain.usecase.service

import com.google.gson.GsonBuilder
import com.dranotia.android.Client
import com.dranotia.android.domain.model.ClientSession
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.AESEncryptionCrypter
import com.dranotia.android.utils.Crypter
import com.dranotia.android.utils.SharedPrefUtils
import java.util.Date

internal class RealSessionService(
    val config: MistConfiguration
) : SessionService {

    private var crypter: Crypter? = null

    init {
        setCrypter(AESEncryptionCrypter(config.token))
        // A null or blank configured UUID leaves the stored one untouched.
        setClientUUID(config.clientUUID)
    }

    override fun getSession(): ClientSession? {
            val jsonStr = SharedPrefUtils.getSession(config.token)
            // Returns null when nothing is stored or decryption yields blank text.
            if (jsonStr.isNotBlank()) {
                val decryptedJsonStr = crypter?.decrypt(jsonStr)
                if (!decryptedJsonStr.isNullOrBlank()) {
                    return gsonDisabledHtmlEscapingInstance().fromJson(decryptedJsonStr, ClientSession::class.java)
                }
            }
            return null
    }

    private fun setCrypter(crypter: Crypter?) {
        this.crypter = crypter
    }

    override fun getClientUUID(): String? {
        // Prefers the configured UUID; only a blank one falls back to the stored value.
        return  config.clientUUID.ifBlank { SharedPrefUtils.clientUUID }
    }

    private fun setClientUUID(clientUUID: String?) {
        clientUUID?.let {
            if (it.isNotBlank())
                SharedPrefUtils.clientUUID = it
        }

    }

    override fun setClient(client: Client) {
        var currentSession = getSession()
        if (currentSession == null) {
            currentSession = ClientSession()
        }
        currentSession.client = client
        // Every call stamps the enrolment time and clears authorizationFailed, so re-enrolling
        // resets a previous failure.
        currentSession.lastEnrolledAt = Date()
        currentSession.let { currentSession ->
            currentSession.authorizationFailed = false
            currentSession.token = this@RealSessionService.config.token
            crypter?.let { crypter ->
                val gson = GsonBuilder().disableHtmlEscaping().create()
                val clientSessionJsonString: String = gson.toJson(currentSession)
                val encrypted: String? = crypter.encrypt(clientSessionJsonString)

                // If encryption returns null, the session is not written and only an error is
                // logged.
                encrypted?.let { encrypted ->
                    SharedPrefUtils.saveSession(config.token,encrypted)
                } ?: MistLogger.error("Unable to save client session")
            } ?: MistLogger.error("Unable to save client session")
        }
    }

    override fun setAuthorizationFailed(status: Boolean) {
        val currSession: ClientSession? = getSession()
        // Only an existing session is updated; when none is stored, no session is created.
        if(currSession != null) {
            currSession.authorizationFailed = status
            crypter?.let { crypter ->
                val clientSessionJsonString: String = gsonDisabledHtmlEscapingInstance().toJson(currSession)
                val encrypted: String? = crypter.encrypt(clientSessionJsonString)
                // Unlike setClient, a null encryption result here is dropped without logging.
                encrypted?.let { encrypted ->
                    SharedPrefUtils.saveSession(config.token,encrypted)
                }
            }
        }else{
            MistLogger.error("Can't set AuthorizationFailed status, currentSession object is null")
        }
    }
}
