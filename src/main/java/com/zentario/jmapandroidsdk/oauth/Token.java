/*
 * Immutable OAuth token whose constructor turns a lifetime in seconds into an absolute deadline in
 * epoch milliseconds. isExpired compares that deadline against the current clock.
 */
package com.zentario.jmapandroidsdk.oauth;

public class Token {
    private final Long expiresIn;
    private final String tokenType;
    private final String refreshToken;
    private final String accessToken;

    private final Long expiresAt;

    public Token(Long expiresIn, String tokenType, String refreshToken, String accessToken) {
        this.expiresIn = expiresIn;
        this.tokenType = tokenType;
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        // Example: expiresIn 3600 created at 1,000,000 ms gives expiresAt 3,601,000 ms.
        this.expiresAt = expiresIn * 1000 + System.currentTimeMillis();
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * True from the deadline millisecond onward.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() >= getExpiresAt();
    }
}
