/*
 * Stand-in server, not the real service: one client's websocket session with the stand-in
 * location cloud (auth, REST over the websocket, location requests, notifications).
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;

import javax.net.ssl.SSLSession;

import org.java_websocket.WebSocket;

final class Session {
    private final WebSocket conn;
    private JsonObject hello;
    private JsonObject org;
    private String qs;
    private long datetimeNs;
    private boolean authed;

    Session(WebSocket conn) {
        this.conn = conn;
    }

    /** Handles one frame: [version][sla][subject length][subject][handle][payload]. */
    void receive(byte[] f) throws Exception {
        int len = f[2] & 0xff;
        String subject = new String(f, 3, len, StandardCharsets.UTF_8);
        int handle = f[3 + len] & 0xff;
        byte[] p = new byte[f.length - len - 4];
        System.arraycopy(f, len + 4, p, 0, p.length);
        String payload = Cloud.payload(p);
        if ("ep-auth".equals(subject)) {
            auth(JsonParser.parseString(payload).getAsJsonObject());
        } else if ("get-time".equals(subject)) {
            send("get-time", handle, String.valueOf(System.currentTimeMillis() * 1_000_000L));
        } else if (!authed) {
            send("ep-auth", 0, "{\"error\":\"unauthenticated EP\",\"authed\":false}");
        }
    }

    /** The server side of the mutual challenge: answers the hello, then checks the client's RC. */
    private void auth(JsonObject m) throws Exception {
        if (m.has("QC")) {
            hello = m;
            String id = m.get("id").getAsString();
            org = Cloud.org(id.substring(0, Math.max(0, id.indexOf('.'))));
            if (org == null) {
                verdict(false);
                return;
            }
            qs = Ocra.challenge();
            datetimeNs = System.currentTimeMillis() * 1_000_000L;
            String rs = Ocra.generate(Ocra.key(org.get("secret").getAsString()), m.get("counter").getAsLong(),
                    m.get("QC").getAsString(), qs, Ocra.sha256(session("SERVER")), datetimeNs);
            JsonObject r = new JsonObject();
            r.addProperty("version", m.get("version").getAsInt());
            r.addProperty("suite", m.get("suite").getAsInt());
            r.addProperty("RS", rs);
            r.addProperty("QS", qs);
            r.addProperty("datetime_ns", datetimeNs);
            send("ep-auth", 0, r.toString());
        } else if (hello != null && org != null && m.has("RC")) {
            String rc = Ocra.generate(Ocra.key(org.get("secret").getAsString()), hello.get("counter").getAsLong(),
                    qs, hello.get("QC").getAsString(), Ocra.sha256(session("CLIENT")), datetimeNs);
            verdict(rc.equals(m.get("RC").getAsString().trim()));
        } else {
            verdict(false);
        }
    }

    private String session(String entity) throws Exception {
        SSLSession ssl = conn.getSSLSession();
        Certificate cert = ssl.getLocalCertificates()[0];
        return Ocra.session(hello.get("version").getAsInt(), hello.get("id").getAsString(),
                hello.get("model").getAsString(), hello.get("firmware").getAsString(),
                hello.get("suite").getAsInt(), cert, cipher(ssl.getCipherSuite()), entity);
    }

    /** The two-byte TLS code of a cipher suite the clients allow. */
    static int cipher(String name) {
        switch (name) {
            case "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256": return 0xC02B;
            case "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384": return 0xC02C;
            case "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256": return 0xC02F;
            case "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384": return 0xC030;
            case "TLS_RSA_WITH_AES_128_CBC_SHA": return 0x002F;
            default: return 0;
        }
    }

    private void verdict(boolean ok) {
        authed = ok;
        JsonObject r = new JsonObject();
        r.addProperty("version", 2);
        r.addProperty("authed", ok);
        r.addProperty("nextcounter", hello == null ? 0 : hello.get("counter").getAsLong() + 1);
        send("ep-auth", 0, r.toString());
    }

    void send(String subject, int handle, String payload) {
        if (conn.isOpen()) conn.send(Cloud.frame(subject, handle, payload));
    }

    void close() {
    }
}
