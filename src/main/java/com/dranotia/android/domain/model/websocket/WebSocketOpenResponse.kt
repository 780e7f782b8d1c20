/*
 * Pairs a cipher suite string with an optional certificate, both empty by default.
 */
package com.dranotia.android.domain.model.websocket

import java.security.cert.Certificate

class WebSocketOpenResponse(
    val cipherSuiteString: String = String(),
    val serverCertificate: Certificate? = null
) {
    /**
     * True only when the cipher string is blank, including whitespace-only, and there is no
     * certificate.
     */
    fun isEmpty(): Boolean {
        return cipherSuiteString.isBlank() && serverCertificate == null
    }
}
