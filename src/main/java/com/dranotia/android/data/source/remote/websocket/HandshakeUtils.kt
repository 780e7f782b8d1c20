/*
 * Provides string building, SHA-256 hashing, a random challenge and an issuer-name comparison for
 * certificates. The methods share only the SecureRandom and keep no other state.
 */
package com.dranotia.android.data.source.remote.websocket

import com.google.common.hash.Hashing
import com.dranotia.android.data.model.request.SessionInformationRequest
import com.dranotia.android.utils.Utility
import java.security.SecureRandom
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate

object HandshakeUtils {
    private const val ALPHA_NUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXZY0123456789"
    private val secureRandom = SecureRandom()

    @Throws(CertificateEncodingException::class)
    fun getSVersion2(sessionInformationRequest: SessionInformationRequest): String {
        // Fields appear in a fixed order between START and END. The server certificate's encoded
        // bytes go through bytesToHexLC, or become an empty string if encoded is null.
        return "START, Version ${sessionInformationRequest.version}, ID ${sessionInformationRequest.id}, Model ${sessionInformationRequest.model}, Firmware ${sessionInformationRequest.firmware}, Suite ${sessionInformationRequest.suite}, Cert ${
            sessionInformationRequest.serverCertificate.encoded?.let {
                with(Utility) { it.bytesToHexLC() }
            } ?: ""
        }, CipherSuite ${sessionInformationRequest.cipherSuite}, Entity ${sessionInformationRequest.entity}, END"
    }

    fun getSHA256Hash(string: String): String {
        // Guava's HashCode.toString gives the digest as 64 lowercase hex characters.
        return Hashing.sha256().hashString(string, Charsets.UTF_8).toString()
    }

    fun getChallenge(): String {
        var string = ""
        // 0..42 is inclusive, so 43 characters are drawn, each from the 62-character set. With the
        // trailing = the result is 44 characters long.
        for (i in 0..42) {
            string += ALPHA_NUMERIC[secureRandom.nextInt(62)]
        }
        return "$string="
    }

    fun isCertificateMatching(serverCertificate: X509Certificate, clientCertificate: X509Certificate): Boolean {

        val serverCertificatePrincipalString = serverCertificate.issuerX500Principal.name
        val clientCertificatePrincipalString = clientCertificate.issuerX500Principal.name

        // Every part of the client issuer name, up to the last non-empty one, must appear in the server issuer name
        val contentList = clientCertificatePrincipalString.split(",").toTypedArray().toMutableList()
        for(i in contentList.size-1 downTo 0){
            if(contentList[i].isEmpty()){
                continue
            } else {
                contentList.take(i+1).forEach {
                    // This is a substring test, not exact matching of parts. For example, client
                    // issuer CN=A,O=B passes if the server issuer contains both CN=A and O=B
                    // anywhere. An issuer name with only empty parts returns true.
                    if(!serverCertificatePrincipalString.contains(it)){
                        return false
                    }
                }
                break
            }
        }

        return true
    }
}
