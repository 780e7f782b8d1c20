/*
 * Holds venue and map settings that Gson reads from snake_case JSON. venueId, mapId and mmpp
 * default to numeric strings rather than null.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

class Zentario(
        @SerializedName("venue_id") var venueId: String = "0",
        @SerializedName("map_id") var mapId: String = "0",
        @SerializedName("ppm") var ppm: String? = null,
        @SerializedName("client_id") var clientId: String? = null,
        @SerializedName("client_secret") var clientSecret: String? = null,
        @SerializedName("customer_id") var customerId: String? = null,
        @SerializedName("endpoint_url") var endpointUrl: String? = null,
        @SerializedName("mmpp") var mmpp: String = "0.0"
) {
    /**
     * The getter recomputes id from mapId on every read. The default "0" gives 0, and a mapId that
     * is not an integer makes toInt throw NumberFormatException.
     */
    var id: Int = 0
        get() = mapId.toInt()
}
