package mobile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native (gomobile) local location engine that LocalCloud calls; the real one
 * is a binary library that can't be had. It keeps the site's beacons and maps, takes the beacon
 * and sensor readings, and estimates the device's position (in metres) as the RSSI-weighted
 * centroid of the known beacons heard in the last few seconds. Only the members LocalCloud calls.
 */
public class Mobile {
    private static final long WINDOW_NS = 3_000_000_000L;
    private static final Map<String, double[]> devices = new HashMap<>();   // uuid:major:minor -> x, y (px)
    private static final Map<String, String> deviceMaps = new HashMap<>();  // uuid:major:minor -> map id
    private static final Map<String, Double> mapPpm = new HashMap<>();
    private static final List<Object[]> readings = new ArrayList<>();       // {key, rssi, time ns}
    private static final List<Double> accelerations = new ArrayList<>();
    private static double[] backend;
    private static double[] last;
    private static long lastTime;
    private static long sequence;
    private static boolean useLE;

    public static synchronized boolean storeMapInfo(byte[] data) {
        try {
            JSONArray maps = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < maps.length(); i++) {
                JSONObject map = maps.getJSONObject(i);
                mapPpm.put(map.optString("id"), map.optDouble("ppm", 1));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Devices carry uuid, major, minor (or minors), map_id and x, y in map pixels. */
    public static synchronized boolean storeSiteDevices(byte[] data) {
        try {
            JSONArray list = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject d = list.getJSONObject(i);
                if (!d.has("uuid") || !d.has("x") || !d.has("y")) continue;
                JSONArray minors = d.optJSONArray("minors");
                if (minors == null) minors = new JSONArray().put(d.optInt("minor"));
                for (int m = 0; m < minors.length(); m++) {
                    String key = key(d.getString("uuid"), d.optInt("major"), minors.getInt(m));
                    devices.put(key, new double[]{d.getDouble("x"), d.getDouble("y")});
                    deviceMaps.put(key, d.optString("map_id"));
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized void setUseLE(boolean status) {
        useLE = status;
    }

    public static synchronized void initializeDR() {
        readings.clear();
        accelerations.clear();
        last = null;
        backend = null;
    }

    /** A BLEBEACON reading (Time ns, UUID, Major, Minor, RSSI) or a sensor record. */
    public static synchronized void insert(byte[] data) {
        try {
            JSONObject r = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if ("BLEBEACON".equals(r.optString("Type"))) {
                readings.add(new Object[]{key(r.getString("UUID"), r.getInt("Major"), r.getInt("Minor")),
                        r.getInt("RSSI"), r.getLong("Time")});
            } else if ("ACCELEROMETER".equals(r.optString("Type")) && r.has("X")) {
                accelerations.add(Math.sqrt(sq(r.getDouble("X")) + sq(r.getDouble("Y")) + sq(r.getDouble("Z"))));
                if (accelerations.size() > 50) accelerations.remove(0);
            }
        } catch (Exception ignored) {
        }
    }

    /** The cloud's location reply: its XFloat/YFloat become the backend estimate. */
    public static synchronized void storeEpResponse(byte[] data, long latency) {
        try {
            JSONObject r = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if (r.has("XFloat") && r.has("YFloat")) backend = new double[]{r.getDouble("XFloat"), r.getDouble("YFloat")};
        } catch (Exception ignored) {
        }
    }

    /** The map of the strongest known beacon in {"Beacon":[{UUID, Major, Minor, RSSIs}]}; "" if none. */
    public static synchronized String getMapId(byte[] data) {
        String best = "";
        int bestRssi = Integer.MIN_VALUE;
        try {
            JSONArray beacons = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("Beacon");
            for (int i = 0; i < beacons.length(); i++) {
                JSONObject b = beacons.getJSONObject(i);
                String mapId = deviceMaps.get(key(b.getString("UUID"), b.getInt("Major"), b.getInt("Minor")));
                JSONArray rssis = b.optJSONArray("RSSIs");
                int rssi = rssis != null && rssis.length() > 0 ? rssis.getInt(rssis.length() - 1) : b.optInt("RSSI", -100);
                if (mapId != null && rssi > bestRssi) {
                    bestRssi = rssi;
                    best = mapId;
                }
            }
        } catch (Exception ignored) {
        }
        return best;
    }

    /** Null until a known beacon has been heard within the window. */
    public static synchronized byte[] getLocationEstimate(byte[] data) {
        long newest = Long.MIN_VALUE;
        for (Object[] r : readings) newest = Math.max(newest, (Long) r[2]);
        double sx = 0, sy = 0, sw = 0;
        List<Object[]> kept = new ArrayList<>();
        for (Object[] r : readings) {
            if (newest - (Long) r[2] > WINDOW_NS) continue;
            kept.add(r);
            double[] p = devices.get(r[0]);
            if (p == null) continue;
            double ppm = mapPpm.getOrDefault(deviceMaps.get(r[0]), 1.0);
            // Log-distance path loss: the weight is the inverse of the distance, 10^(rssi/20).
            double w = Math.pow(10, (Integer) r[1] / 20.0);
            sx += w * p[0] / ppm;
            sy += w * p[1] / ppm;
            sw += w;
        }
        readings.retainAll(kept);
        if (sw == 0) return null;
        double x = sx / sw, y = sy / sw, speed = 0, heading = 0;
        long now = System.nanoTime();
        if (last != null && now > lastTime) {
            double dx = x - last[0], dy = y - last[1];
            speed = Math.hypot(dx, dy) / ((now - lastTime) / 1e9);
            heading = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
        }
        last = new double[]{x, y};
        lastTime = now;
        try {
            JSONObject client = dot(x, y, speed, heading);
            double[] be = backend != null ? backend : last;
            JSONObject estimates = new JSONObject()
                    .put("Client", new JSONObject().put("Raw", client).put("Snapped", client))
                    .put("Backend", new JSONObject().put("Raw", dot(be[0], be[1], 0, 0)).put("Snapped", dot(be[0], be[1], 0, 0)))
                    .put("Offset", new JSONObject().put("Raw", new JSONObject().put("Heading", 0)));
            JSONObject out = new JSONObject()
                    .put("LocationEstimates", estimates)
                    .put("Sequence", new JSONObject().put("Num", ++sequence))
                    .put("DRVersion", "stand-in")
                    .put("DrParams", new JSONObject().put("UseLE", useLE))
                    .put("LocEst", new JSONArray().put(new JSONObject().put("X", x).put("Y", y).put("Beacons", kept.size())))
                    .put("DRInternals", new JSONObject().put("Hash", "").put("State", "").put("StateLite", ""));
            return out.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Motion when the recent acceleration magnitudes vary by more than 0.5 m/s². */
    public static synchronized boolean detectMotion() {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (double a : accelerations) {
            min = Math.min(min, a);
            max = Math.max(max, a);
        }
        return accelerations.size() > 1 && max - min > 0.5;
    }

    private static JSONObject dot(double x, double y, double speed, double heading) throws Exception {
        return new JSONObject().put("X", x).put("Y", y).put("Speed", speed).put("Heading", heading);
    }

    private static String key(String uuid, int major, int minor) {
        return uuid.toLowerCase() + ":" + major + ":" + minor;
    }

    private static double sq(double v) {
        return v * v;
    }
}
