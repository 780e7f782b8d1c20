/*
 * Sends one request per call and returns a Response even for HTTP error codes. Only connection and
 * I/O failures surface as IOException. Setup, body write, status read and body read happen in that
 * order on one connection, which the finally block always closes.
 */
package com.dranotia.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Runs a Request over HttpURLConnection (HTTPS when the URL says so), JSON by default.
 */
public class UrlConnectionHttpHandler {

    public Response execute(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.url.openConnection();
        try {
            connection.setRequestMethod(request.method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // This is set before the caller's headers, so a Content-Type entry in request.headers
            // replaces the default.
            connection.setRequestProperty("Content-Type", "application/json");
            if (request.headers != null) {
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request.body != null) {
                // getOutputStream throws unless output is enabled first.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body);
                }
            }
            // Reading the code sends the request and waits for the status line.
            int code = connection.getResponseCode();
            // For codes of 400 and up, getInputStream throws, so the error stream is read instead.
            // The error stream may be null, which leaves the body empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) > 0; ) body.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new Response(code, body.toString(StandardCharsets.UTF_8.name()));
        } finally {
            connection.disconnect();
        }
    }
}
