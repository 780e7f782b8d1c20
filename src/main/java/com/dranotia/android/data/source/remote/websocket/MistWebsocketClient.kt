/*
 * Wraps an underlying websocket client of type T together with its client certificate.
 */
package com.dranotia.android.data.source.remote.websocket

import java.security.cert.Certificate

interface MistWebsocketClient<T>{
    fun getWebsocketClient(): T
    fun getClientCertificate(): Certificate
}
