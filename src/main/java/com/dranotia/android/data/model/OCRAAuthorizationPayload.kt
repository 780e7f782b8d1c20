/*
 * Immutable bundle of OCRA authorization inputs: identity and secret, cipher suite, server
 * certificate, counter, hello response and mutual challenges.
 */
package com.dranotia.android.data.model

import com.dranotia.android.data.model.response.HelloAuthResponse
import java.security.cert.Certificate

data class OCRAAuthorizationPayload(
    val clientSecret: String,
    val id: String,
    val cipherSuite: Int,
    val serverCertificate: Certificate,
    val counter: Long,
    val helloAuthResponse: HelloAuthResponse,
    val mrc: MutualChallengeResponse
)
