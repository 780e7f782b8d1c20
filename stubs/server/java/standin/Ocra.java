/*
 * Stand-in server, not the real service: the server side of the OCRA / HMAC-SHA256 mutual
 * challenge of the mist-ep-v0 websocket, computed the way the SDKs compute it.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Ocra {
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXZY0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Ocra() {
    }

    /** A challenge as the clients make theirs: 43 letters or digits and "=". */
    static String challenge() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 43; i++) {
            s.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return s.append('=').toString();
    }

    /** The HMAC key: a secret of 64 or more hex digits as it is, else its SHA-256. */
    static String key(String secret) {
        return secret.length() / 2 >= 32 ? secret : sha256(secret);
    }

    /** The session string each side hashes: the hello's fields, the server certificate, the cipher. */
    static String session(int version, String id, String model, String firmware, int suite,
                          Certificate cert, int cipher, String entity) throws Exception {
        return "START, Version " + version + ", ID " + id + ", Model " + model + ", Firmware " + firmware
                + ", Suite " + suite + ", Cert " + hex(cert.getEncoded()) + ", CipherSuite " + cipher
                + ", Entity " + entity + ", END";
    }

    /** OCRA: counter, the two challenges padded to 128 bytes, the session hash and the time, signed. */
    static String generate(String key, long counter, String q1, String q2, String sessionHash, long timeNs)
            throws Exception {
        StringBuilder m = new StringBuilder("010000000").append(String.format("%02x", counter));
        int start = m.length();
        m.append(hex(Base64.getMimeDecoder().decode(q1))).append(hex(Base64.getMimeDecoder().decode(q2)));
        for (int n = 128 - (m.length() - start) / 2; n > 0; n--) {
            m.append("00");
        }
        m.append(sessionHash).append(String.format("%02x", timeNs));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(unhex(key), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(unhex(m.toString())));
    }

    static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
