/*
 * Websocket contract: connect, disconnect, send bytes while reporting success, and expose the
 * client certificate.
 */
package com.dranotia.android.data.source.remote.websocket

import java.security.cert.Certificate

interface MistWebsocket {

    fun connect()
    fun disconnect()
    fun send(text: ByteArray): Boolean
    fun getClientCertificate(): Certificate
}
