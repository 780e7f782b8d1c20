/*
 * Builds one hex message from the counter, questions, password, session and timestamp, turns it
 * into bytes and signs it with HMAC-SHA256 under the hex key.
 */
package com.dranotia.android;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The OCRA (challenge-response) computation of the websocket handshake, in the static form that
 * MistNVWebSocketClient calls; the same message layout as the Kotlin engine's OCRA object.
 * The questions are Base64, the key and the session hash are hex; the result is Base64.
 */
class OCRA {
    private static final String OCRA_PADDING = "010000000";

    static String generateOCRA(String ocraSuite, String key, long counter, String question1,
                               String question2, String password, String sessionInformation,
                               long timeStamp) throws Exception {
        // The counter takes at least two hex digits: 10 gives "0a" and 300 gives "12c".
        String message = OCRA_PADDING + String.format("%02x", counter);
        int dLength = message.length();
        message += bytesToHex(Base64.decode(question1, Base64.DEFAULT));
        message += bytesToHex(Base64.decode(question2, Base64.DEFAULT));
        // Pads the questions with zero bytes up to 128 bytes: two 16-byte questions get 96 "00"
        // pairs, and questions over 128 bytes get none.
        for (int remain = 128 - (message.length() - dLength) / 2; remain > 0; remain--) {
            message += "00";
        }
        message += password + sessionInformation + String.format("%02x", timeStamp);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(hexToBytes(key), "HmacSHA256"));
        // With DEFAULT flags, the Base64 output ends with a line break.
        return Base64.encodeToString(mac.doFinal(hexToBytes(message)), Base64.DEFAULT);
    }

    private static String bytesToHex(byte[] bytes) {
        return MistBleParser.bytesToHex(bytes).toLowerCase();
    }

    private static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("Must have an even length");
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // A non-hex digit makes parseInt throw NumberFormatException.
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
