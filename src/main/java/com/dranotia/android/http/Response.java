/*
 * Result of UrlConnectionHttpHandler.execute. For codes of 400 and up, body holds the text of the
 * error stream.
 */
package com.dranotia.android.http;

/**
 * An HTTP response: status code and body text.
 */
public class Response {
    public final int code;
    public final String body;

    public Response(int code, String body) {
        this.code = code;
        this.body = body;
    }

    /**
     * Only 2xx counts, so a 304 and a 404 both give false.
     */
    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }
}
