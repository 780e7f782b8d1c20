/*
 * Process-wide holder that caches one client-credentials token for the configured client. init
 * stores the credentials and drops any cached token. getAccessToken then fetches through
 * OAuthUtils on first use or when forced, and returns the cached token otherwise.
 */
package com.zentario.jmapandroidsdk.oauth;

import com.zentario.jmapandroidsdk.http.HttpClient;

public class OAuth2ClientManager {
    /**
     * Created eagerly at class load, so getInstance never returns null; the credential fields stay
     * null until init is called.
     */
    private static OAuth2ClientManager instance = new OAuth2ClientManager();

    private String clientId;
    private String clientSecret;
    private String site;

    private Token accessToken;

    public static OAuth2ClientManager getInstance() {
        return instance;
    }

    public void init(String clientId, String clientSecret, String site) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.site = site;
        this.accessToken = null;
    }

    public Token getAccessToken(HttpClient.DownloadCallbacks downloadCallbacks) {
        return getAccessToken(downloadCallbacks, false);
    }

    /**
     * Fetches only when no token is cached or forceReload is true. isExpired is not consulted, so
     * a cached token is returned as is until a forced reload. If the fetch yields null, the next
     * call tries again.
     */
    public Token getAccessToken(HttpClient.DownloadCallbacks downloadCallbacks, boolean forceReload) {
        if (accessToken == null || forceReload) {
            // Every fetch uses the client_credentials grant with scope sdk.read.
            OAuth2Config config = new OAuth2Config.OAuth2ConfigBuilder(clientId, clientSecret, site)
                    .grantType("client_credentials")
                    .scope("sdk.read")
                    .build();
            accessToken = OAuthUtils.getAccessToken(downloadCallbacks, config);
        }

        return accessToken;
    }
}
