/*
 * Stand-in server, not the real service: a small local replacement for the venue map server that
 * the map SDK (com.zentario.jmapandroidsdk, JCore/HttpClient/OAuthUtils) reads, at the host
 * venue-maps.example on the stand-in's HTTPS server. It serves the venue under stubs/server/venue:
 * client-credentials tokens, then with a valid bearer token the customer's venues, a venue, a
 * building (each floor map's SVG inlined from its file), the locales and the customer's map
 * profiles (in the customer object with the venues), each with a generatedAt
 * that the SDK sends back as If-Modified-Since (answered with 304 while the files are unchanged).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class VenueStandIn {
    /** The venue server's host; stubs/hosts points it at the stand-in. */
    public static final String URL = "https://venue-maps.example";

    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /** Adds the venue server's handlers to the stand-in's HTTPS server (StandIn.start calls it). */
    static void install(HttpsServer https) {
        https.createContext("/JACS/api/", VenueStandIn::handle);
    }

    private static File dir() {
        return new File(StandIn.dir(), "venue");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            JsonObject customer = read("customer.json").getAsJsonObject();
            String path = exchange.getRequestURI().getPath().substring("/JACS/api".length());
            if (path.equals("/auth/token") && exchange.getRequestMethod().equals("POST")) {
                token(exchange, customer);
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, "{\"error\":\"invalid_token\"}");
                return;
            }
            String prefix = "/customer/" + customer.get("customerId").getAsInt();
            String[] part = path.startsWith(prefix + "/") ? path.substring(prefix.length() + 1).split("/") : new String[0];
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            File[] files;
            JsonElement body;
            if (Arrays.equals(part, new String[]{"full"})) {
                files = dir().listFiles((d, name) -> name.matches("venue-\\d+\\.json"));
                body = venues(files, query.get("externalIds"));
            } else if (Arrays.equals(part, new String[]{"locale", "full"})) {
                files = new File[]{new File(dir(), "customer.json")};
                body = customer.get("locales");
            } else if (part.length == 3 && part[0].equals("venue") && part[2].equals("full")) {
                files = new File[]{new File(dir(), "venue-" + part[1] + ".json")};
                body = files[0].isFile() ? read(files[0].getName()) : null;
            } else if (part.length == 5 && part[0].equals("venue") && part[2].equals("building") && part[4].equals("full")
                    && hasBuilding(part[1], part[3])) {
                files = new File[]{new File(dir(), "building-" + part[3] + ".json")};
                body = files[0].isFile() ? building(files[0]) : null;
            } else {
                body = null;
                files = null;
            }
            if (body == null) {
                send(exchange, 404, "{\"error\":\"not found\"}");
                return;
            }
            long generatedAt = 0;
            for (File file : files) generatedAt = Math.max(generatedAt, file.lastModified());
            if (body.isJsonObject()) {
                for (File svg : dir().listFiles((d, name) -> name.endsWith(".svg"))) generatedAt = Math.max(generatedAt, svg.lastModified());
                String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
                if (since != null && since.matches("\\d+") && Long.parseLong(since) >= generatedAt) {
                    exchange.sendResponseHeaders(304, -1);
                    exchange.close();
                    return;
                }
                body.getAsJsonObject().addProperty("generatedAt", generatedAt);
            }
            send(exchange, 200, body.toString());
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"error\":\"" + e + "\"}");
        }
    }

    /** RFC 6749 section 4.4: the client's own id and secret buy a bearer token. */
    private static void token(HttpExchange exchange, JsonObject customer) throws IOException {
        // The client's id and secret are read only from the form body; a client that sends them as
        // HTTP Basic credentials, which RFC 6749 requires token servers to accept, gets
        // invalid_client here.
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"client_credentials".equals(form.get("grant_type"))
                || !customer.get("clientId").getAsString().equals(form.get("client_id"))
                || !customer.get("clientSecret").getAsString().equals(form.get("client_secret"))) {
            send(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    /** The summary of each venue, limited to the given external ids when some are asked for. */
    private static JsonObject venues(File[] files, String externalIds) throws IOException {
        List<String> wanted = externalIds == null ? null : Arrays.asList(externalIds.split(","));
        JsonArray items = new JsonArray();
        for (File file : files) {
            JsonObject venue = read(file.getName()).getAsJsonObject();
            if (wanted != null && !(venue.has("externalId") && wanted.contains(venue.get("externalId").getAsString()))) continue;
            JsonObject summary = new JsonObject();
            for (String key : new String[]{"id", "externalId", "customerId", "name", "mapId", "coordinates", "status"}) {
                if (venue.has(key)) summary.add(key, venue.get(key));
            }
            items.add(summary);
        }
        JsonObject body = new JsonObject();
        body.add("venues", collection(items));
        body.add("locales", read("customer.json").getAsJsonObject().get("locales"));
        body.add("mapProfiles", read("customer.json").getAsJsonObject().get("mapProfiles"));
        return body;
    }

    private static boolean hasBuilding(String venueId, String buildingId) throws IOException {
        File venue = new File(dir(), "venue-" + venueId + ".json");
        if (!venue.isFile()) return false;
        for (JsonElement building : read(venue.getName()).getAsJsonObject().getAsJsonObject("buildings").getAsJsonArray("items")) {
            if (building.getAsJsonObject().get("id").getAsString().equals(buildingId)) return true;
        }
        return false;
    }

    /** The building with each floor map's "svg" file name replaced by the file's text. */
    private static JsonObject building(File file) throws IOException {
        JsonObject building = read(file.getName()).getAsJsonObject();
        for (JsonElement floor : building.getAsJsonObject("floors").getAsJsonArray("items")) {
            JsonObject map = floor.getAsJsonObject().getAsJsonObject("map");
            map.addProperty("svg", new String(Files.readAllBytes(new File(dir(), map.get("svg").getAsString()).toPath()), StandardCharsets.UTF_8));
        }
        return building;
    }

    private static JsonObject collection(JsonArray items) {
        JsonObject collection = new JsonObject();
        collection.add("items", items);
        return collection;
    }

    private static JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dir(), name).toPath()), StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
