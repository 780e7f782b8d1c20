/*
 * Immutable set of OAuth2 client settings created through the nested builder. The builder
 * constructor takes client id, secret and site, the optional grantType and scope setters chain on
 * it, and build copies all five values into final fields. A scope or grant type that was never set
 * stays null in the built config.
 */
package com.zentario.jmapandroidsdk.oauth;

public class OAuth2Config {

    private final String clientId;
    private final String clientSecret;
    private final String site;
    private final String scope;
    private final String grantType;

    private OAuth2Config(OAuth2ConfigBuilder builder) {
        this.clientId = builder.clientId;
        this.clientSecret = builder.clientSecret;
        this.site = builder.site;
        this.scope = builder.scope;
        this.grantType = builder.grantType;
    }

    public String getScope() {
        return scope;
    }

    public String getGrantType() {
        return grantType;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getSite() {
        return site;
    }

    /**
     * Returns the site value unchanged, so the token endpoint is exactly the string passed as
     * site.
     */
    public String getTokenEndPointUrl() {
        return site;
    }

    public static class OAuth2ConfigBuilder {
        private String clientId;
        private String clientSecret;
        private String site;
        private String scope;
        private String grantType;

        public OAuth2ConfigBuilder(String clientId, String clientSecret, String site) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.site = site;
        }

        /**
         * Each setter returns the builder itself for chaining, and a repeated call overwrites the
         * earlier value.
         */
        public OAuth2ConfigBuilder grantType(String grantType) {
            this.grantType = grantType;

            return this;
        }

        public OAuth2ConfigBuilder scope(String scope) {
            this.scope = scope;

            return this;
        }

        public OAuth2Config build() {
            return new OAuth2Config(this);
        }
    }
}
