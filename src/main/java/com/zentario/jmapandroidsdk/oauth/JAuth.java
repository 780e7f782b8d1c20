/*
 * Immutable pair of client id and client secret, set once in the constructor and read back through
 * getters.
 */
package com.zentario.jmapandroidsdk.oauth;

public class JAuth {

    private String clientId;
    private String clientSecret;

    public JAuth(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
