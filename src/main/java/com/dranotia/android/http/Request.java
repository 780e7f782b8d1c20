/*
 * Holds one request in final fields for UrlConnectionHttpHandler.execute to read. The method
 * string goes to setRequestMethod, a non-null body is sent, and headers are applied over the
 * default JSON content type.
 */
package com.dranotia.android.http;

import java.net.URL;
import java.util.Map;

/**
 * An HTTP request: URL, method, body (may be null) and extra headers (may be null).
 */
public class Request {
    public final URL url;
    public final String method;
    public final byte[] body;
    public final Map<String, String> headers;

    public Request(URL url, String method, byte[] body, Map<String, String> headers) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
    }
}
