/*
 * Mutable options a JCore reads on each request: the cache-refresh flag goes straight to
 * HttpClient, the others reach JacsApi's URL builders, and the GeoJSON flag is also checked after
 * a building loads.
 */
package com.zentario.jmapandroidsdk.jcore;

public class JCoreOptions {
    /**
     * Defaults to true, so downloads refresh the cache unless turned off.
     */
    private boolean refreshCache = true;
    private String localeCode = "";
    private String profileName = "";

    private boolean geoJsonEnabled;

    public boolean shouldRefreshCache() {
        return refreshCache;
    }

    public void setRefreshCache(boolean refreshCache) {
        this.refreshCache = refreshCache;
    }

    //region LOCALE OPTIONS
    public String getLocaleCode() {
        return localeCode;
    }

    public void setLocaleCode(String localeCode) {
        this.localeCode = localeCode;
    }
    //endregion

    //region MAP PROFILE OPTIONS
    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }
    //endregion

    public boolean isGeoJson() {
        return geoJsonEnabled;
    }

    public void setGeoJson(boolean geoJson) {
        geoJsonEnabled = geoJson;
    }
}
