/*
 * Runs the client side of a mutual challenge-response check. From the server's hello reply it
 * recomputes the response the server should have sent, and only if that matches does it compute
 * the client's own response. isAuthenticatedFromClientSide builds two OCRARequest objects and
 * passes each to generateOCRA, which lays out a hex message and signs it through hmacDigest. The
 * MutualChallengeResponse in the payload is read and written in place, so its qc must already be
 * set.
 */
package com.dranotia.android.data.source.remote.websocket

import android.util.Base64
import com.dranotia.android.data.model.OCRAAuthorizationPayload
import com.dranotia.android.data.model.request.Entity
import com.dranotia.android.data.model.request.OCRARequest
import com.dranotia.android.data.model.request.SessionInformationRequest
import com.dranotia.android.utils.Utility
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object OCRA {

    private const val FORMAT_KEY = "%02x"
    private const val EVEN_LENGTH_MSG = "Must have an even length"
    private const val OCRA_PADDING = "010000000"
    private const val MAC_ALGORITHM = "HmacSHA256"

    fun isAuthenticatedFromClientSide(payload: OCRAAuthorizationPayload): Boolean {

        // The server's RS and QS are copied into the shared challenge object before any check, so
        // they stay there even when the check fails.
        payload.mrc.rs = payload.helloAuthResponse.rs.toString()
        payload.mrc.qs = payload.helloAuthResponse.qs.toString()

        // A secret of at least 64 characters, read as hex for at least 32 bytes, is the key as it
        // stands; a shorter secret is replaced by HandshakeUtils.getSHA256Hash of it.
        val clientSecret: String =
            if (payload.clientSecret.length / 2 >= 32) payload.clientSecret
            else HandshakeUtils.getSHA256Hash(payload.clientSecret)

        val sVersion2 =

            HandshakeUtils.getSVersion2(

                SessionInformationRequest(

                    id = payload.id,
                    cipherSuite = payload.cipherSuite,
                    serverCertificate = payload.serverCertificate,
                    entity = Entity.SERVER.value,
                )
            )

        val ocraKey = generateOCRA(

            OCRARequest(

                key = clientSecret,
                counter = payload.counter,
                question1 = payload.mrc.qc,
                question2 = payload.mrc.qs,
                sessionInformation = HandshakeUtils.getSHA256Hash(sVersion2),
                timeStamp = payload.helloAuthResponse.datetimeNs
            )
        )

        // Only a prefix as long as the server's RS is compared, and case is ignored; a mismatch
        // returns false and leaves rc unchanged.
        val rs = ocraKey?.take(payload.mrc.rs.length)

        if (payload.mrc.rs.equals(rs, true)) {

            // The client response uses the CLIENT entity and swaps the questions to QS then QC, so
            // it differs from the server response computed above.
            val sVersion2 =

                HandshakeUtils.getSVersion2(

                    SessionInformationRequest(

                        id = payload.id,
                        cipherSuite = payload.cipherSuite,
                        serverCertificate = payload.serverCertificate,
                        entity = Entity.CLIENT.value,
                    )
                )

            val ocraKey1 = generateOCRA(

                OCRARequest(

                    key = clientSecret,
                    counter = payload.counter,
                    question1 = payload.mrc.qs,
                    question2 = payload.mrc.qc,
                    sessionInformation = HandshakeUtils.getSHA256Hash(sVersion2),
                    timeStamp = payload.helloAuthResponse.datetimeNs
                )
            )

            payload.mrc.rc = ocraKey1?.replace(" ", "").toString()

            return true

        } else return false
    }

    private fun generateOCRA(

        ocraRequest: OCRARequest

    ): String? {

        // The message is hex text made of the padding constant, the counter as at least two hex
        // digits (5 gives "05"), and then both questions decoded from Base64 into lowercase hex.
        var message = String.format(FORMAT_KEY, ocraRequest.counter)

        var dLength = OCRA_PADDING.length + message.length

        message = OCRA_PADDING + message
        message += with(Utility) {
            Base64.decode(
                ocraRequest.question1,
                Base64.DEFAULT
            ).bytesToHexLC()
        }

        message += with(Utility) {
            Base64.decode(
                ocraRequest.question2,
                Base64.DEFAULT
            ).bytesToHexLC()
        }

        // This counts the question bytes only, because dLength covers the prefix. With two 32-byte
        // questions it is 64, so 64 zero bytes follow to fill the question area to 128 bytes;
        // nothing is added once the questions reach 128.
        val calculatedLength = (message.length - dLength) / 2

        var remainIndex = 128 - calculatedLength

        if (remainIndex > 0) {

            while (remainIndex > 0) {

                message += String.format(FORMAT_KEY, 0)

                remainIndex--

            }
        }
        message += ocraRequest.password

        message += ocraRequest.sessionInformation

        message += String.format(FORMAT_KEY, ocraRequest.timeStamp)

        // The key must be hex text, since hmacDigest decodes it the same way as the message.
        return hmacDigest(message, ocraRequest.key)
    }

    private fun hmacDigest(msg: String, keyString: String): String {

        val key = keyString.decodeHex()
        val sk = SecretKeySpec(key, MAC_ALGORITHM)
        val mac = Mac.getInstance(MAC_ALGORITHM)

        mac.init(sk)

        // A 32-byte HmacSHA256 result encodes to 44 Base64 characters, and Base64.DEFAULT adds a
        // line break after them.
        return Base64.encodeToString(mac.doFinal(msg.decodeHex()), Base64.DEFAULT)
    }

    private fun String.decodeHex(): ByteArray {

        // Odd-length input throws IllegalArgumentException, and a non-hex pair throws
        // NumberFormatException; each pair becomes one byte, so "0a1f" gives two bytes.
        require(length % 2 == 0, { EVEN_LENGTH_MSG })

        return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

}
