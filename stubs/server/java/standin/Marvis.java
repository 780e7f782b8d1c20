/*
 * Stand-in server, not the real service: the cloud's intake of the Marvis reports (device, Wi-Fi
 * and cellular test results) that clients send as location requests on a mobile-client-marvis-*
 * topic. It keeps them per org, newest last, for whoever reads the stand-in's state.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Marvis {
    private static final Map<String, List<JsonObject>> REPORTS = new ConcurrentHashMap<>();

    private Marvis() {
    }

    /** Keeps the request if it is a Marvis report and says so; other requests are left alone. */
    static boolean take(String orgId, JsonObject req) {
        if (!req.has("Topic") || !req.get("Topic").getAsString().startsWith("mobile-client-marvis")) return false;
        REPORTS.computeIfAbsent(orgId, k -> new CopyOnWriteArrayList<>()).add(req);
        return true;
    }

    /** The Marvis reports received from the org's clients. */
    public static List<JsonObject> reports(String orgId) {
        return REPORTS.getOrDefault(orgId, List.of());
    }
}
