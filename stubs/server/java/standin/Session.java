/*
 * Stand-in server, not the real service: one client's websocket session with the stand-in
 * location cloud (auth, REST over the websocket, location requests, notifications).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSession;

import org.java_websocket.WebSocket;

final class Session {
    /** Virtual beacons notify within this many meters. */
    static final double VBEACON_RANGE_M = 10;
    /** Client names set through PUT /self, by client id (org id "." device id). */
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();
    /** RF recordings started through rfdiags or surveys, by id. */
    private static final Map<String, JsonObject> RECORDINGS = new ConcurrentHashMap<>();
    /** The zones each connected client is in. */
    private static final Map<Session, Set<String>> IN_ZONES = new ConcurrentHashMap<>();

    private final WebSocket conn;
    private JsonObject hello;
    private JsonObject org;
    private String qs;
    private long datetimeNs;
    private boolean authed;
    private String mapId;

    Session(WebSocket conn) {
        this.conn = conn;
    }

    /** The number of connected clients in a zone. */
    static int countIn(String zoneId) {
        int n = 0;
        for (Set<String> zones : IN_ZONES.values()) {
            if (zones.contains(zoneId)) n++;
        }
        return n;
    }

    /** Handles one frame: [version][sla][subject length][subject][handle][payload]. */
    synchronized void receive(byte[] f) throws Exception {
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
        } else if ("ep-rest".equals(subject)) {
            send("ep-rest", handle, rest(payload).toString());
        } else if ("ep-req".equals(subject)) {
            locate(handle, JsonParser.parseString(payload).getAsJsonObject());
        } else if ("ep-telemetry".equals(subject)) {
            correct(JsonParser.parseString(payload).getAsJsonObject());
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

    private String orgId() {
        return org.get("id").getAsString();
    }

    private String clientId() {
        return hello.get("id").getAsString();
    }

    /**
     * REST over the websocket: a path (GET) or {"method","url","payload"}; the answer is the body
     * the REST API gives, or {"detail"} for what it doesn't know.
     */
    private JsonElement rest(String request) {
        String method = "GET";
        String url = request.trim();
        JsonObject body = new JsonObject();
        if (url.startsWith("{")) {
            JsonObject r = JsonParser.parseString(url).getAsJsonObject();
            method = r.get("method").getAsString();
            url = r.get("url").getAsString();
            if (r.has("payload") && r.get("payload").isJsonObject()) body = r.getAsJsonObject("payload");
        }
        String[] path = url.replaceAll("^/+", "").split("/");
        JsonObject site = path.length > 1 && "sites".equals(path[0]) ? Cloud.site(orgId(), path[1]) : null;
        if ("POST".equals(method) && "/sites/search".equals(url)) return search(body);
        if ("/self".equals(url)) return self("PUT".equals(method) ? body : null);
        if (site != null && path.length == 3 && "devices".equals(path[2])) return Cloud.devices(site);
        if (site != null && path.length == 3 && "maps".equals(path[2])) {
            JsonArray maps = new JsonArray();
            for (JsonElement m : Cloud.array(site, "maps")) maps.add(Cloud.mapRecord(site, m.getAsJsonObject()));
            return maps;
        }
        if (site != null && url.endsWith("/stats/zones")) return Cloud.zoneStats(site);
        if (site != null && "POST".equals(method) && path.length == 3 && path[2].matches("rfdiags|surveys")) {
            return startRecording(site, body);
        }
        if (site != null && "POST".equals(method) && path.length == 5 && "stop".equals(path[4])
                && RECORDINGS.containsKey(path[3])) {
            JsonObject r = RECORDINGS.get(path[3]);
            r.addProperty("end_time", Instant.now().getEpochSecond());
            r.addProperty("duration", Instant.now().getEpochSecond() - r.get("start_time").getAsLong());
            return r;
        }
        if (path.length == 3 && "maps".equals(path[0]) && "vbeacons".equals(path[2])) {
            JsonObject map = Cloud.map(orgId(), path[1]);
            if (map != null) return Cloud.vbeacons(Cloud.siteOf(orgId(), path[1]), map);
        }
        JsonObject r = new JsonObject();
        r.addProperty("detail", "not found: " + method + " " + url);
        return r;
    }

    /** Sites of the client's org with a beacon among the Eddystone UIDs (namespace -> instances). */
    private JsonArray search(JsonObject body) {
        Set<String> uids = new HashSet<>();
        if (body.has("eddystone_uids") && body.get("eddystone_uids").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("eddystone_uids").entrySet()) {
                Matcher m = Pattern.compile("[0-9a-fA-F]{12}").matcher(e.getValue().toString());
                while (m.find()) uids.add((e.getKey() + m.group()).toLowerCase());
            }
        }
        JsonArray r = new JsonArray();
        for (JsonObject site : Cloud.sites(orgId())) {
            boolean found = false;
            for (JsonElement d : Cloud.devices(site)) {
                JsonObject b = d.getAsJsonObject();
                String ns = b.get("uuid").getAsString().replace("-", "").substring(0, 20).toLowerCase();
                for (JsonElement minor : b.getAsJsonArray("minors")) {
                    found |= uids.contains(ns + swapped(b.get("major").getAsInt()) + swapped(minor.getAsInt()) + "0000");
                }
            }
            if (found) r.add(Cloud.siteRecord(site));
        }
        return r;
    }

    /** A 16-bit value as 4 hex digits, low byte first: how a beam's major and minor make its instance. */
    static String swapped(int v) {
        String h = String.format("%04x", v & 0xffff);
        return h.substring(2) + h.substring(0, 2);
    }

    private JsonObject self(JsonObject update) {
        if (update != null && update.has("name")) NAMES.put(clientId(), update.get("name").getAsString());
        JsonObject r = new JsonObject();
        String device = clientId().substring(clientId().indexOf('.') + 1);
        r.addProperty("id", device);
        r.addProperty("device_id", device);
        r.addProperty("org_id", orgId());
        r.addProperty("org_name", org.get("name").getAsString());
        r.addProperty("name", NAMES.getOrDefault(clientId(), ""));
        return r;
    }

    private JsonObject startRecording(JsonObject site, JsonObject body) {
        JsonObject r = body.deepCopy();
        String id = UUID.randomUUID().toString();
        r.addProperty("id", id);
        r.addProperty("org_id", orgId());
        r.addProperty("site_id", site.get("id").getAsString());
        r.addProperty("map_id", mapId != null ? mapId
                : Cloud.array(site, "maps").get(0).getAsJsonObject().get("id").getAsString());
        r.addProperty("sdkclient_uuid", clientId().substring(clientId().indexOf('.') + 1));
        r.addProperty("is_sitesurvey", body.has("sitesurvey_path_id"));
        if (!r.has("duration")) r.addProperty("duration", 180);
        r.addProperty("start_time", Instant.now().getEpochSecond());
        r.addProperty("created_time", Instant.now().getEpochSecond());
        RECORDINGS.put(id, r);
        return r;
    }

    /**
     * A location request: the position is the RSSI-weighted centroid of the org's beacons the
     * client heard (weights 10^(RSSI/20), RSSIs averaged per beam), on the map with the most weight.
     */
    private void locate(int handle, JsonObject req) {
        if (Marvis.take(orgId(), req)) return;
        Map<String, double[]> perMap = new HashMap<>();
        for (JsonElement e : req.has("Beacon") && req.get("Beacon").isJsonArray() ? req.getAsJsonArray("Beacon") : new JsonArray()) {
            JsonObject heard = e.getAsJsonObject();
            if (!heard.has("UUID") || !heard.has("Major") || !heard.has("Minor") || !heard.has("RSSIs")) continue;
            double sum = 0;
            int n = 0;
            for (JsonElement rssi : heard.getAsJsonArray("RSSIs")) {
                sum += rssi.getAsDouble();
                n++;
            }
            JsonObject[] beacon = beacon(heard.get("UUID").getAsString(), heard.get("Major").getAsInt(),
                    heard.get("Minor").getAsInt());
            if (n == 0 || beacon == null) continue;
            double w = Math.pow(10, sum / n / 20);
            double[] acc = perMap.computeIfAbsent(beacon[0].get("id").getAsString(), k -> new double[3]);
            acc[0] += w * beacon[1].get("x").getAsDouble();
            acc[1] += w * beacon[1].get("y").getAsDouble();
            acc[2] += w;
        }
        String best = null;
        for (Map.Entry<String, double[]> e : perMap.entrySet()) {
            if (best == null || e.getValue()[2] > perMap.get(best)[2]) best = e.getKey();
        }
        JsonObject r = new JsonObject();
        JsonObject replyPath = new JsonObject();
        replyPath.addProperty("Topic", req.has("Topic") ? req.get("Topic").getAsString() : "");
        replyPath.addProperty("Opaque", clientId());
        r.add("ReplyPath", replyPath);
        r.addProperty("UniqueID", UUID.randomUUID().toString());
        r.addProperty("MistID", req.has("MistID") ? req.get("MistID").getAsString() : clientId());
        r.addProperty("Timestamp", Instant.now().toString());
        if (best == null) {
            r.addProperty("Empty", true);
            send("ep-req", handle, r.toString());
            return;
        }
        JsonObject map = Cloud.map(orgId(), best);
        JsonObject site = Cloud.siteOf(orgId(), best);
        double[] acc = perMap.get(best);
        double x = acc[0] / acc[2];
        double y = acc[1] / acc[2];
        double ppm = map.get("ppm").getAsDouble();
        r.addProperty("Empty", false);
        r.addProperty("ErrorPresent", false);
        r.addProperty("MapName", best);
        r.addProperty("X", x);
        r.addProperty("Y", y);
        r.addProperty("XFloat", x / ppm);
        r.addProperty("YFloat", y / ppm);
        r.addProperty("Motion", false);
        r.addProperty("Ple", 2);
        r.addProperty("Intercept", -60);
        JsonArray identity = new JsonArray();
        for (double v : new double[]{1, 0, 0, 0, 1, 0}) identity.add(v);
        r.add("Transform", identity);
        JsonObject info = new JsonObject();
        info.addProperty("ID", clientId());
        info.addProperty("OrgID", orgId());
        info.addProperty("SiteID", site.get("id").getAsString());
        info.addProperty("Timestamp", Instant.now().toString());
        info.addProperty("Terminator", "stand-in");
        info.addProperty("Latency_ms", 0);
        r.add("InfoFromTerminator", info);
        send("ep-req", handle, r.toString());
        events(site, map, x, y);
    }

    /** The map and device of the org's beam with this UUID, major and minor, or null. */
    private JsonObject[] beacon(String uuid, int major, int minor) {
        for (JsonObject site : Cloud.sites(orgId())) {
            for (JsonElement m : Cloud.array(site, "maps")) {
                for (JsonElement b : Cloud.array(m.getAsJsonObject(), "beacons")) {
                    JsonObject d = b.getAsJsonObject();
                    if (!d.get("uuid").getAsString().equalsIgnoreCase(uuid) || d.get("major").getAsInt() != major) continue;
                    for (JsonElement beam : d.getAsJsonArray("minors")) {
                        if (beam.getAsInt() == minor) return new JsonObject[]{m.getAsJsonObject(), d};
                    }
                }
            }
        }
        return null;
    }

    /**
     * A location the app corrected (ep-telemetry on the on-demand topic, meters on MapName): the
     * client is placed there, with the zone and virtual-beacon events that follow.
     */
    private void correct(JsonObject m) {
        if (!m.has("Topic") || !m.get("Topic").getAsString().startsWith("ondemand-location-zone")
                || !m.has("MapName") || !m.has("Estimate")) return;
        String id = m.get("MapName").getAsString();
        JsonObject map = Cloud.map(orgId(), id);
        if (map == null) return;
        double ppm = map.get("ppm").getAsDouble();
        JsonObject est = m.getAsJsonObject("Estimate");
        events(Cloud.siteOf(orgId(), id), map, est.get("X").getAsDouble() * ppm, est.get("Y").getAsDouble() * ppm);
    }

    /**
     * Zone enter/exit ("zones-events", trigger in/out) when the position crosses a zone's edge,
     * and "zone-event-vb" for each virtual beacon within range, with its distance and proximity.
     */
    private void events(JsonObject site, JsonObject map, double x, double y) {
        Set<String> before = IN_ZONES.getOrDefault(this, new HashSet<>());
        Set<String> now = new HashSet<>();
        String id = map.get("id").getAsString();
        mapId = id;
        for (JsonElement e : Cloud.array(map, "zones")) {
            JsonObject zone = e.getAsJsonObject();
            if (inside(zone.getAsJsonArray("vertices"), x, y)) now.add(zone.get("id").getAsString());
        }
        IN_ZONES.put(this, now);
        for (JsonObject s : Cloud.sites(orgId())) {
            for (JsonElement mm : Cloud.array(s, "maps")) {
                for (JsonElement e : Cloud.array(mm.getAsJsonObject(), "zones")) {
                    JsonObject zone = e.getAsJsonObject();
                    String zid = zone.get("id").getAsString();
                    if (before.contains(zid) != now.contains(zid)) {
                        zoneEvent(s, mm.getAsJsonObject(), zone, now.contains(zid) ? "in" : "out", x, y);
                    }
                }
            }
        }
        double ppm = map.get("ppm").getAsDouble();
        for (JsonElement e : Cloud.array(map, "vbeacons")) {
            JsonObject vb = e.getAsJsonObject();
            double d = Math.hypot(vb.get("x").getAsDouble() - x, vb.get("y").getAsDouble() - y) / ppm;
            if (d > VBEACON_RANGE_M) continue;
            JsonObject msg = message(site, id, vb.get("name").getAsString(), x, y);
            msg.addProperty("vbID", vb.get("id").getAsString());
            msg.addProperty("vbUUID", vb.get("uuid").getAsString());
            msg.addProperty("vbMajor", vb.get("major").getAsInt());
            msg.addProperty("vbMinor", vb.get("minor").getAsInt());
            msg.addProperty("proximity", d < 1 ? "immediate" : d < 3 ? "near" : "far");
            msg.addProperty("distance", d);
            msg.addProperty("rssi", vb.get("power").getAsDouble() - 20 * Math.log10(Math.max(d, 0.1)));
            notify("zone-event-vb", msg);
        }
    }

    private void zoneEvent(JsonObject site, JsonObject map, JsonObject zone, String trigger, double x, double y) {
        JsonObject msg = message(site, map.get("id").getAsString(), zone.get("name").getAsString(), x, y);
        msg.addProperty("ZoneID", zone.get("id").getAsString());
        msg.addProperty("Trigger", trigger);
        msg.addProperty("Time", Instant.now().toString());
        msg.addProperty("SinceTime", Instant.now().toString());
        msg.addProperty("SinceTimeEpoch", Instant.now().getEpochSecond());
        msg.addProperty("SessionID", clientId());
        msg.addProperty("Duration", 0);
        notify("zones-events", msg);
    }

    /** The fields zone and virtual-beacon messages share; Extra is the zone's or beacon's name. */
    private JsonObject message(JsonObject site, String mapId, String name, double x, double y) {
        JsonObject m = new JsonObject();
        m.addProperty("Extra", name);
        m.addProperty("UserID", clientId());
        m.addProperty("OrgID", orgId());
        m.addProperty("SiteID", site.get("id").getAsString());
        m.addProperty("mapID", mapId);
        m.addProperty("clientType", "sdkclient");
        m.addProperty("IsRandom", false);
        JsonObject point = new JsonObject();
        point.addProperty("x", x);
        point.addProperty("y", y);
        m.add("Point", point);
        m.addProperty("timestamp", Instant.now().toString());
        m.addProperty("TimeEpoch", Instant.now().getEpochSecond());
        m.addProperty("timezone", site.get("timezone").getAsString());
        m.addProperty("tzoffset", site.get("tzoffset").getAsInt());
        return m;
    }

    /** An ep-client-msg notification: {"type", "message", "level", "recipient", ...}. */
    private void notify(String type, JsonObject message) {
        JsonObject n = new JsonObject();
        n.addProperty("type", type);
        n.add("message", message);
        n.addProperty("level", 1);
        n.addProperty("recipient", clientId());
        n.addProperty("recipient_id", clientId());
        n.addProperty("timestamp", Instant.now().toString());
        n.addProperty("origin", "stand-in");
        send("ep-client-msg", 0, n.toString());
    }

    /** Ray casting: whether (x, y) lies inside the polygon of {x, y} vertices. */
    static boolean inside(JsonArray vertices, double x, double y) {
        boolean in = false;
        for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
            JsonObject a = vertices.get(i).getAsJsonObject();
            JsonObject b = vertices.get(j).getAsJsonObject();
            double ax = a.get("x").getAsDouble(), ay = a.get("y").getAsDouble();
            double bx = b.get("x").getAsDouble(), by = b.get("y").getAsDouble();
            if ((ay > y) != (by > y) && x < (bx - ax) * (y - ay) / (by - ay) + ax) in = !in;
        }
        return in;
    }

    void send(String subject, int handle, String payload) {
        if (conn.isOpen()) conn.send(Cloud.frame(subject, handle, payload));
    }

    void close() {
        IN_ZONES.remove(this);
    }
}
