// Stand-in (test side) for the cloud REST API that com.dranotia.restkit.rest.MSTAPICalls calls:
// form login that opens a cookie session, logout, and the site and map stats (SDK clients, BLE
// assets, discovered assets, one SDK client), answered from stubs/server/restkit/site.json.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RestKitStandIn implements HttpHandler {
    static final String PREFIX = "/api/v1/";
    private final JsonObject data;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    RestKitStandIn(JsonObject data) {
        this.data = data;
    }

    /** Serves the REST API on the given server, from restkit/site.json in the stand-in's folder. */
    static void install(HttpServer server) throws IOException {
        RestKitStandIn handler;
        try (InputStreamReader in = new InputStreamReader(Files.newInputStream(Paths.get(StandIn.dir().getPath(), "restkit", "site.json")), StandardCharsets.UTF_8)) {
            handler = new RestKitStandIn(new Gson().fromJson(in, JsonObject.class));
        }
        server.createContext(PREFIX + "login", handler);
        server.createContext(PREFIX + "logout", handler);
        server.createContext(PREFIX + "sites/", handler);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        try {
            if (path.equals("login") && ex.getRequestMethod().equals("POST")) {
                login(ex);
            } else if (path.equals("logout")) {
                sessions.remove(session(ex));
                send(ex, 200, "{}");
            } else if (!sessions.contains(session(ex))) {
                send(ex, 401, "{\"detail\":\"not logged in\"}");
            } else {
                JsonElement body = stats(path.split("/"));
                if (body == null) send(ex, 404, "{}");
                else send(ex, 200, seenNow(body).toString());
            }
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        for (JsonElement user : data.getAsJsonArray("users")) {
            JsonObject u = user.getAsJsonObject();
            if (u.get("email").getAsString().equals(form.get("email")) && u.get("password").getAsString().equals(form.get("password"))) {
                String id = UUID.randomUUID().toString();
                sessions.add(id);
                ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + id + "; Path=/; Secure; HttpOnly");
                send(ex, 200, "{\"email\":\"" + form.get("email") + "\"}");
                return;
            }
        }
        send(ex, 401, "{\"detail\":\"wrong email or password\"}");
    }

    /** sites/{site}/stats/{sdkclients[/{id}] | assets | maps/{map}/{sdkclients | discovered_assets}} */
    private JsonElement stats(String[] p) {
        if (p.length < 4 || !p[0].equals("sites") || !p[2].equals("stats") || !data.getAsJsonObject("sites").has(p[1])) return null;
        JsonObject site = data.getAsJsonObject("sites").getAsJsonObject(p[1]);
        if (p.length == 4 && (p[3].equals("sdkclients") || p[3].equals("assets"))) return site.get(p[3]);
        if (p.length == 5 && p[3].equals("sdkclients")) {
            for (JsonElement c : site.getAsJsonArray("sdkclients")) {
                if (c.getAsJsonObject().get("uuid").getAsString().equals(p[4])) return c;
            }
            return null;
        }
        if (p.length == 6 && p[3].equals("maps") && (p[5].equals("sdkclients") || p[5].equals("discovered_assets"))) {
            JsonArray onMap = new JsonArray();
            for (JsonElement e : site.getAsJsonArray(p[5].equals("sdkclients") ? "sdkclients" : "discovered_assets")) {
                if (p[4].equals(e.getAsJsonObject().get("map_id").getAsString())) onMap.add(e);
            }
            return onMap;
        }
        return null;
    }

    /** The stand-in's clients and assets are always in sight: their last_seen is the time of the request. */
    private static JsonElement seenNow(JsonElement body) {
        JsonElement copy = body.deepCopy();
        JsonArray items = copy.isJsonArray() ? copy.getAsJsonArray() : new JsonArray();
        if (copy.isJsonObject()) items.add(copy);
        for (JsonElement e : items) {
            if (e.getAsJsonObject().has("last_seen")) e.getAsJsonObject().addProperty("last_seen", System.currentTimeMillis() / 1000);
        }
        return copy;
    }

    private static String session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";\\s*")) {
                if (c.startsWith("sessionid=")) return c.substring("sessionid=".length());
            }
        }
        return "";
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
