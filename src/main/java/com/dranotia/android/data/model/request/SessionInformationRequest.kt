/*
 * Session information inputs: device fields with defaults, plus a required id, cipher suite,
 * server certificate and an entity kept as a plain String.
 */
package com.dranotia.android.data.model.request

import java.security.cert.Certificate

data class SessionInformationRequest(
    val version: Int = 2,
    val suite: Int = 1,
    val model: String = "sdk",
    val firmware: String = "1.0",
    val id: String,
    val cipherSuite: Int,
    val serverCertificate: Certificate,
    val entity: String
)
