/*
 * Holds the generatedAt number that Gson reads from a cached body. An absent value stays 0, which
 * makes the server request unconditional.
 */
package com.zentario.jmapandroidsdk.http;

public class TimeStampResponse {
    private long generatedAt;

    public long getGeneratedAt() {
        return generatedAt;
    }

    public void setGeneratedAt(long generatedAt) {
        this.generatedAt = generatedAt;
    }
}
