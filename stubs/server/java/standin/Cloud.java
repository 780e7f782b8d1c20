/*
 * Stand-in server, not the real service: the location cloud's side of what the SDKs send.
 * HTTPS POST /api/v1/mobile/verify/<token> (enrollment) and the mist-ep-v0 websocket (/ws):
 * the OCRA mutual challenge, REST over the websocket, and positions computed from the beacon
 * readings a client sends, from the data in stubs/server/site.json.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.SSLParametersWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * Serves the location cloud's side from the site data that load() reads from site.json once, when
 * the class initializes, and fails with IllegalStateException if that file can't be read. The
 * HTTPS contexts answer enrollment by matching the path's token against each org's invites, and
 * serve map.png. Lookup helpers walk orgs, their sites and maps, and shape records as deep copies
 * with ids, fixed times and metre values from pixels divided by ppm. Socket pins TLS 1.2, attaches
 * a Session to each connection and hands it every message, text ones as UTF-8 bytes; open() waits
 * up to ten seconds and reports start failures as BindException.
 */
public final class Cloud {
    /** The site data: orgs with their invitation tokens, and sites. */
    static final JsonObject DATA = load();

    private Cloud() {
    }

    private static JsonObject load() {
        try {
            return JsonParser.parseString(Files.readString(new File(StandIn.dir(), "site.json").toPath()))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void install(HttpsServer https) {
        https.createContext("/api/v1/mobile/verify/", Cloud::enroll);
        https.createContext("/stand-in/maps/", x -> {
            byte[] png = Files.readAllBytes(new File(StandIn.dir(), "map.png").toPath());
            x.getResponseHeaders().set("Content-Type", "image/png");
            x.sendResponseHeaders(200, png.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(png);
            }
        });
    }

    static List<JsonObject> sites(String orgId) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement s : array(DATA, "sites")) {
            if (s.getAsJsonObject().get("org_id").getAsString().equals(orgId)) r.add(s.getAsJsonObject());
        }
        return r;
    }

    static JsonObject site(String orgId, String siteId) {
        for (JsonObject s : sites(orgId)) {
            if (s.get("id").getAsString().equals(siteId)) return s;
        }
        return null;
    }

    /** The map of the org whose id is given, with its site as "site", or null. */
    static JsonObject map(String orgId, String mapId) {
        for (JsonObject s : sites(orgId)) {
            for (JsonElement m : array(s, "maps")) {
                if (m.getAsJsonObject().get("id").getAsString().equals(mapId)) return m.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject siteOf(String orgId, String mapId) {
        for (JsonObject s : sites(orgId)) {
            for (JsonElement m : array(s, "maps")) {
                if (m.getAsJsonObject().get("id").getAsString().equals(mapId)) return s;
            }
        }
        return null;
    }

    /** A record as the API gives it: its data fields with the ids and times every record has. */
    private static JsonObject record(JsonObject data, String orgId, String siteId, String mapId, String... drop) {
        JsonObject r = data.deepCopy();
        for (String d : drop) r.remove(d);
        r.addProperty("org_id", orgId);
        if (siteId != null) r.addProperty("site_id", siteId);
        if (mapId != null) r.addProperty("map_id", mapId);
        r.addProperty("created_time", 1700000000L);
        r.addProperty("modified_time", 1700000000L);
        return r;
    }

    static JsonObject siteRecord(JsonObject site) {
        return record(site, site.get("org_id").getAsString(), null, null, "maps");
    }

    static JsonObject mapRecord(JsonObject site, JsonObject map) {
        JsonObject r = record(map, site.get("org_id").getAsString(), site.get("id").getAsString(), null,
                "beacons", "zones", "vbeacons");
        double ppm = map.get("ppm").getAsDouble();
        r.addProperty("width_m", map.get("width").getAsDouble() / ppm);
        r.addProperty("height_m", map.get("height").getAsDouble() / ppm);
        r.addProperty("thumbnail_url", map.get("url").getAsString());
        return r;
    }

    /** The site's devices: each beacon with its map, the beams it has and none disabled. */
    static JsonArray devices(JsonObject site) {
        JsonArray r = new JsonArray();
        for (JsonElement m : array(site, "maps")) {
            for (JsonElement b : array(m.getAsJsonObject(), "beacons")) {
                JsonObject d = record(b.getAsJsonObject(), site.get("org_id").getAsString(),
                        site.get("id").getAsString(), m.getAsJsonObject().get("id").getAsString());
                d.add("beam_disabled", new JsonArray());
                d.addProperty("orientation", 0);
                d.addProperty("height", 3.0);
                r.add(d);
            }
        }
        return r;
    }

    static JsonArray vbeacons(JsonObject site, JsonObject map) {
        JsonArray r = new JsonArray();
        double ppm = map.get("ppm").getAsDouble();
        for (JsonElement b : array(map, "vbeacons")) {
            JsonObject v = record(b.getAsJsonObject(), site.get("org_id").getAsString(),
                    site.get("id").getAsString(), map.get("id").getAsString());
            v.addProperty("x_m", v.get("x").getAsDouble() / ppm);
            v.addProperty("y_m", v.get("y").getAsDouble() / ppm);
            v.addProperty("power_mode", "custom");
            r.add(v);
        }
        return r;
    }

    /** Zone stats of a site: each zone with the number of clients now in it. */
    static JsonObject zoneStats(JsonObject site) {
        JsonArray zones = new JsonArray();
        for (JsonElement m : array(site, "maps")) {
            for (JsonElement z : array(m.getAsJsonObject(), "zones")) {
                JsonObject r = record(z.getAsJsonObject(), site.get("org_id").getAsString(),
                        site.get("id").getAsString(), m.getAsJsonObject().get("id").getAsString());
                r.addProperty("clients_count", Session.countIn(r.get("id").getAsString()));
                zones.add(r);
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("site_id", site.get("id").getAsString());
        r.add("zones", zones);
        return r;
    }

    /** The org whose id is given, or null. */
    static JsonObject org(String orgId) {
        for (JsonElement o : DATA.getAsJsonArray("orgs")) {
            if (o.getAsJsonObject().get("id").getAsString().equals(orgId)) return o.getAsJsonObject();
        }
        return null;
    }

    /**
     * Enrollment: the invitation token in the path names an org's invite; the answer carries the
     * fields both engines read. An unknown token gets 404 with "details".
     */
    private static void enroll(HttpExchange x) throws IOException {
        String token = x.getRequestURI().getPath().substring("/api/v1/mobile/verify/".length());
        JsonObject body = new JsonObject();
        int status = 404;
        if (!"POST".equals(x.getRequestMethod())) {
            status = 405;
            body.addProperty("details", "method not allowed");
        } else {
            String deviceId = null;
            try {
                JsonObject req = JsonParser.parseString(new String(x.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                deviceId = req.has("device_id") ? req.get("device_id").getAsString() : null;
            } catch (RuntimeException ignored) {
                // a body that is no JSON object enrolls without a device id
            }
            body.addProperty("details", "invalid token");
            for (JsonElement o : DATA.getAsJsonArray("orgs")) {
                JsonObject org = o.getAsJsonObject();
                for (JsonElement i : org.getAsJsonArray("invites")) {
                    JsonObject invite = i.getAsJsonObject();
                    if (invite.get("token").getAsString().equals(token)) {
                        status = 200;
                        body = new JsonObject();
                        body.addProperty("name", invite.get("name").getAsString());
                        body.addProperty("id", invite.get("id").getAsString());
                        body.addProperty("secret", org.get("secret").getAsString());
                        body.addProperty("device_id", deviceId);
                        body.addProperty("sdkinvite_id", invite.get("id").getAsString());
                        body.addProperty("org_id", org.get("id").getAsString());
                        body.addProperty("org_name", org.get("name").getAsString());
                    }
                }
            }
        }
        reply(x, status, body.toString());
    }

    static void reply(HttpExchange x, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }

    /** A frame: [version 1][sla 2][subject length][subject][handle][payload]. */
    static byte[] frame(String subject, int handle, String payload) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        byte[] subj = subject.getBytes(StandardCharsets.UTF_8);
        s.write(1);
        s.write(2);
        s.write(subj.length);
        s.writeBytes(subj);
        s.write(handle);
        s.writeBytes(payload.getBytes(StandardCharsets.UTF_8));
        return s.toByteArray();
    }

    /** A payload as sent: plain UTF-8, or 0x01 and a gzip stream without its 10-byte header. */
    static String payload(byte[] p) throws Exception {
        if (p.length == 0 || p[0] != 1) return new String(p, StandardCharsets.UTF_8);
        Inflater inflater = new Inflater(true);
        inflater.setInput(p, 1, p.length - 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(buf);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
            out.write(buf, 0, n);
        }
        inflater.end();
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The websocket server of the ws hosts (TLS 1.2, subprotocol mist-ep-v0). */
    static final class Socket extends WebSocketServer {
        private final CountDownLatch started = new CountDownLatch(1);
        private volatile Exception failure;

        Socket(InetSocketAddress address, SSLContext tls) {
            super(address, Collections.singletonList(new Draft_6455(Collections.emptyList(),
                    List.<IProtocol>of(new Protocol("mist-ep-v0"), new Protocol("")))));
            SSLParameters parameters = tls.getDefaultSSLParameters();
            parameters.setProtocols(new String[]{"TLSv1.2"});
            setWebSocketFactory(new SSLParametersWebSocketServerFactory(tls, parameters));
            setReuseAddr(false);
        }

        /** Starts it and waits until it listens; a taken address throws BindException. */
        void open() throws Exception {
            start();
            if (!started.await(10, TimeUnit.SECONDS)) throw new BindException("websocket did not start");
            if (failure != null) {
                if (failure instanceof BindException) throw failure;
                throw new BindException(String.valueOf(failure));
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            conn.setAttachment(new Session(conn));
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            byte[] b = new byte[message.remaining()];
            message.get(b);
            Session s = conn.getAttachment();
            try {
                s.receive(b);
            } catch (Exception e) {
                System.err.println("stand-in: " + e);
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            onMessage(conn, ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Session s = conn.getAttachment();
            if (s != null) s.close();
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                failure = ex;
                started.countDown();
            }
        }
    }

    static JsonArray array(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
    }
}
