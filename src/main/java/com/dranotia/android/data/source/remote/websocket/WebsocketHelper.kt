/*
 * Packs outgoing websocket frames and unpacks incoming ones in one binary layout: a version byte,
 * an sla byte, a one-byte subject length, the UTF-8 subject, a one-byte handle and then the body.
 * specialAssemble writes this layout, and parseWebsocketResponse reads it back into a
 * WebsocketResponse. The two checks sort a response by its body text.
 */
package com.dranotia.android.data.source.remote.websocket

import com.dranotia.android.data.model.WebsocketPayload
import com.dranotia.android.data.model.WebsocketResponse
import com.dranotia.android.data.model.WebsocketSubject
import com.dranotia.android.utils.DataCompressor
import com.dranotia.android.utils.Utility
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.json.JSONObject

object WebsocketHelper {

    private const val UNAUTHENTICATED = "unauthenticated EP"
    private const val VERSION = "version"
    private const val RS = "RS"
    private const val SUITE = "suite"
    private const val DATE_TIME_NS = "datetime_ns"
    private const val QS = "QS"
    /**
     * Only parseWebsocketResponse sets this, to the handle of the latest EP_REQ frame. It lives in
     * the object, so all callers share it.
     */
    private var responseHandle = 0

    /**
     * This is a case-sensitive substring match.
     */
    fun isUnauthenticated(websocketResponse: WebsocketResponse): Boolean =
        websocketResponse.data.contains(UNAUTHENTICATED, false)

    fun isHelloResponse(websocketResponse: WebsocketResponse): Boolean {
        // This throws JSONException when the body is not a JSON object, and all five keys must be
        // present.
        val jsonObject = JSONObject(websocketResponse.data)

        return (jsonObject.has(VERSION) && jsonObject.has(RS) && jsonObject.has(SUITE)
                && jsonObject.has(DATE_TIME_NS) && jsonObject.has(QS))
    }

    fun specialAssemble(websocketPayload: WebsocketPayload): ByteArray {

        val stream = ByteArrayOutputStream()

        // ByteArrayOutputStream.write(Int) keeps only the low eight bits, so version, sla, subject
        // length and handle each take one byte.
        stream.write(websocketPayload.version)

        stream.write(websocketPayload.sla)

        stream.write(websocketPayload.subject.value.length)
        stream.write(websocketPayload.subject.value.toByteArray(Utility.utf8Charset()))

        stream.write(websocketPayload.handle)

        // Only EP_REQ bodies go through DataCompressor, and every other subject is sent as plain
        // UTF-8.
        if (websocketPayload.subject == WebsocketSubject.EP_REQ) {

            stream.write(DataCompressor.getCompressedStream(websocketPayload.text))

        } else {

            stream.write(websocketPayload.text.toByteArray(Utility.utf8Charset()))
        }

        return stream.toByteArray()
    }

    fun parseWebsocketResponse(blob: ByteBuffer): WebsocketResponse {

        // This reads the backing array from index 0, so the buffer must be array-backed.
        val data = blob.array()

        require(data.size >= 4) { "Frame too short" }

        val ver = data[0].toInt().toChar()
        val rsrv = data[1].toInt().toChar()

        val len = data[2].toInt() and 0xFF

        // A subject of length 6 sits at bytes 3 to 8, the handle at byte 9 and the body from byte
        // 10. The check makes sure the handle byte exists, so the body may be empty.
        require(data.size >= len + 4) { "Frame shorter than subject length" }

        val subjXArr = ByteArray(len)
        for (i in 0 until len)
            subjXArr[i] = data[i + 3]
        val subject = String(subjXArr, Utility.utf8Charset())

        val handle = data[len + 3].toInt().toChar()

        if (subject.equals(WebsocketSubject.EP_REQ.value, true))
            responseHandle = handle.code

        val msgLen = data.size - (len + 4)

        val msgXArr = ByteArray(msgLen)

        for (i in 0 until msgLen)
            msgXArr[i] = data[i + (1 + 1 + 1 + len + 1)]

        // The body is decoded as UTF-8, with no decompression.
        val message = String(msgXArr, Utility.utf8Charset())

        return WebsocketResponse(subject, ver.code, rsrv.code, handle.code, message)
    }

}
