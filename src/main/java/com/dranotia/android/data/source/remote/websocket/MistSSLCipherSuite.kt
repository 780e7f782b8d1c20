/*
 * Lists five allowed TLS cipher suites for OkHttp and maps the same suite names to fixed integer
 * codes.
 */
package com.dranotia.android.data.source.remote.websocket

import okhttp3.CipherSuite

object MistSSLCipherSuite {
    internal fun getCipherSuites(): Array<CipherSuite> {
        return arrayOf(
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
            CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA
        )
    }

    /**
     * Matching is on the exact name string. Null, or any name outside the five listed, falls
     * through the when and throws; for example, TLS_AES_128_GCM_SHA256 throws.
     */
    @Throws(Exception::class)
    internal fun getCipher(cipherString: String?): Int {
        when (cipherString) {
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256" -> return 0xC02B
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384" -> return 0xC02C
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" -> return 0xC02F
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384" -> return 0xC030
            "TLS_RSA_WITH_AES_128_CBC_SHA" -> return 0x002F
        }
        throw java.lang.Exception(String.format("Unsupported SSL Ciper Suite %s", cipherString))
    }
}
