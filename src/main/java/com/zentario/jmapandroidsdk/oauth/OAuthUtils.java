/*
 * Requests an access token by POSTing a URL-encoded form with the config's grant type, client id,
 * secret and scope, and turns a 200 JSON reply into a Token. Any other status and any exception
 * fall through to one error path that reports to the callbacks and returns null, so callers must
 * check the result for null. The connection is always disconnected on the way out.
 */
package com.zentario.jmapandroidsdk.oauth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentario.jmapandroidsdk.http.HttpClient;
import com.zentario.jmapandroidsdk.main.ErrorMessage;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches an OAuth2 token by the client-credentials grant (RFC 6749 section 4.4).
 */
public class OAuthUtils {

    /**
     * Posts the form to the config's token end point; on any failure reports
     * ERROR_GETTING_ACCESS_TOKEN to the callbacks and returns null.
     */
    public static Token getAccessToken(HttpClient.DownloadCallbacks callbacks, OAuth2Config config) {
        HttpURLConnection conn = null;
        try {
            // Each value is URL-encoded so characters such as & or = in the secret or scope cannot
            // split the form; a null config value throws here and so ends in the error path.
            String form = "grant_type=" + URLEncoder.encode(config.getGrantType(), "UTF-8")
                    + "&client_id=" + URLEncoder.encode(config.getClientId(), "UTF-8")
                    + "&client_secret=" + URLEncoder.encode(config.getClientSecret(), "UTF-8")
                    + "&scope=" + URLEncoder.encode(config.getScope(), "UTF-8");
            conn = (HttpURLConnection) new URL(config.getTokenEndPointUrl()).openConnection();
            // 30 s for connecting and 30 s per read; a timeout throws and is handled like any
            // other failure.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            // Must precede getOutputStream so the connection accepts a request body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // try-with-resources closes the body stream before the status is read.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(form.getBytes("UTF-8"));
            }
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(conn.getInputStream(), "UTF-8")).getAsJsonObject();
                // expires_in, token_type and access_token are required: a missing one makes get
                // return null and the chained call throw, ending in the error path. refresh_token
                // is optional and becomes null when absent.
                return new Token(json.get("expires_in").getAsLong(), json.get("token_type").getAsString(),
                        json.has("refresh_token") ? json.get("refresh_token").getAsString() : null,
                        json.get("access_token").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block runs on every path, including the successful return.
            if (conn != null) conn.disconnect();
        }
        // Reached after a non-200 status or any caught exception.
        callbacks.onError(ErrorMessage.ERROR_GETTING_ACCESS_TOKEN);
        return null;
    }
}
