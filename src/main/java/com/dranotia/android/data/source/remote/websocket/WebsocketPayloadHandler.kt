/*
 * Builds the byte frame for each kind of outgoing websocket message by serializing a request with
 * Gson and passing it to WebsocketHelper.specialAssemble. The two EP_AUTH builders bracket the
 * handshake: getHelloAuthPayload stores a fresh challenge in the shared MutualChallengeResponse,
 * and getAuthReplyPayload sends the rc that OCRA.isAuthenticatedFromClientSide writes into that
 * same object.
 */
package com.dranotia.android.data.source.remote.websocket

import com.google.gson.Gson
import com.dranotia.android.data.model.MutualChallengeResponse
import com.dranotia.android.data.model.WebsocketPayload
import com.dranotia.android.data.model.WebsocketSubject
import com.dranotia.android.data.model.request.AuthReplyRequest
import com.dranotia.android.data.model.request.HelloAuthRequest

object WebsocketPayloadHandler {

    fun getHelloAuthPayload(

        id: String,
        counter: Long,
        mrc: MutualChallengeResponse

    ): ByteArray {

        // The new challenge is kept in mrc because OCRA later reads mrc.qc as a question, so
        // calling this again replaces it.
        mrc.qc = HandshakeUtils.getChallenge()

        val request = HelloAuthRequest(

            id = id,
            counter = counter,
            qc = mrc.qc
        )

        val json = Gson().toJson(request)

        // Both auth frames leave out handle, so the WebsocketPayload default applies.
        return WebsocketHelper.specialAssemble(

            WebsocketPayload(

                subject = WebsocketSubject.EP_AUTH,
                text = json
            )
        )
    }

    fun getAuthReplyPayload(

        mrc: MutualChallengeResponse,
        nextDateTime: Long

    ): ByteArray {

        val authReplyRequest = AuthReplyRequest(

            nextDatetimeNs = nextDateTime,
            rc = mrc.rc
        )

        val json = Gson().toJson(authReplyRequest)

        return WebsocketHelper.specialAssemble(

            WebsocketPayload(

                subject = WebsocketSubject.EP_AUTH,
                text = json
            )
        )
    }

    /**
     * This text goes out uncompressed under EP_REST, while the EP_REQ text from
     * getEPRequestPayload is compressed by specialAssemble.
     */
    fun getSiteSearchPayload(handle: Int, text: String) =

        WebsocketHelper.specialAssemble(

            WebsocketPayload(

                subject = WebsocketSubject.EP_REST,
                handle = handle,
                text = text
            )
        )

    fun getEPRequestPayload(handle: Int, text: String) =

        WebsocketHelper.specialAssemble(

            WebsocketPayload(

                subject = WebsocketSubject.EP_REQ,
                handle = handle,
                text = text
            )
        )

}
