/*
 * Builds server request URLs by joining a caller-supplied base URL, the fixed prefix "/JACS/api",
 * a "/customer/{id}" segment and an endpoint suffix. Only the external-ID venue builder and
 * getRequest add the query string from buildQueryString; the other builders return bare paths. The
 * Google directions builder is separate: it uses a fixed host and takes the coordinates and key
 * directly.
 */
package com.zentario.jmapandroidsdk.http;

import android.text.TextUtils;

import com.zentario.jmapandroidsdk.jcore.JCore;
import com.zentario.jmapandroidsdk.jcore.JCoreOptions;

public class JacsApi {

    public static String getAuthenticationUrl(String baseUrl) {
        return baseUrl + getApiBasePath() + "/auth/token";
    }

    public static String getCustomerInitializationFullCallUrl(String baseUrl, int customerId, JCoreOptions options ) {
        return baseUrl + getApiBasePath() + getCustomerPath(customerId) + "/full";
    }

    public static String getVenuesWithExternalIdsFullCallUrl(String baseUrl, int customerId, String[] externalIds, JCoreOptions options) {
        String externalIdsString = TextUtils.join(",", externalIds);
        // The external IDs are joined to the query string with "&", which works because
        // buildQueryString always starts with "?v=". IDs {"a","b"} give "&externalIds=a,b".
        return baseUrl + getApiBasePath() + getCustomerPath(customerId) + "/full" + buildQueryString(options) + "&externalIds=" + externalIdsString;
    }

    public static String getVenueFullCallUrl(String baseUrl, int customerId, int venueId) {
        // Example: customer 7 and venue 3 give baseUrl + "/JACS/api/customer/7/venue/3/full".
        return baseUrl + getApiBasePath() + getCustomerPath(customerId) + "/venue/" + venueId + "/full";
    }

    public static String getBuildingInitializationFullCallUrl(String baseUrl, int customerId, int venueId, int buildingId, JCoreOptions options) {
        return baseUrl + getApiBasePath() + getCustomerPath(customerId) + "/venue/" + venueId + "/building/" + buildingId + "/full";
    }

    public static String getLocalesFullCallUrl(String baseUrl, int customerId, JCoreOptions options) {
        return baseUrl + getApiBasePath() + getCustomerPath(customerId) + "/locale/full";
    }

    private static String getApiBasePath() {
        return "/JACS/api";
    }

    private static String getCustomerPath(int customerId) {
        return "/customer/" + customerId;
    }

    /**
     * The version and SDK fields are always present. Locale and profile are added only when
     * non-empty, so both getters must return non-null, and geojson is added only when true.
     */
    private static String buildQueryString(JCoreOptions options) {
        StringBuilder queryString = new StringBuilder();
        queryString.append("?v=").append(JCore.getServerVersion());
        queryString.append("&sdk=android");
        queryString.append("&sdk_version=").append(JCore.getSDKVersion());
        queryString.append(options.getLocaleCode().isEmpty() ? "" : "&locale=" + options.getLocaleCode());
        queryString.append(options.getProfileName().isEmpty() ? "" : "&profile=" + options.getProfileName());
        queryString.append(options.isGeoJson() ? "&geojson=true" : "");
        return queryString.toString();
    }

    public static String getMapTemplatesFullCallUrl(String baseUrl, int customerId, String theme) {
        return baseUrl + getApiBasePath() + getCustomerPath(customerId) + "/map-template/" + theme + "/full";
    }

    /**
     * @param originCoords coordinate of origin
     * @param destCoords   coordinate of destination
     * @return google direction full call url including base url and path
     */
    public static String getGoogleMapDirectionsUrl(Double[] originCoords, Double[] destCoords, String apiKey) {
        // Reads index 0 and then index 1 of each array, so each array needs at least two entries.
        // Origin {1.5, 2.0} gives "origin=1.5,2.0".
        StringBuilder request = new StringBuilder();
        request.append("https://maps.googleapis.com/maps/api/directions/json?");
        request.append("origin=");
        request.append(originCoords[0]).append(",").append(originCoords[1]);
        request.append("&");
        request.append("destination=");
        request.append(destCoords[0]).append(",").append(destCoords[1]);
        request.append("&");
        request.append("key=");
        request.append(apiKey);

        return request.toString();
    }

    public static String getRequest(String baseUrl, JCoreOptions options) {
        return baseUrl + buildQueryString(options);
    }
}
