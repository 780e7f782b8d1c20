/*
 * Gson model with defaults: counters start at 0, coordinates at 0.0, battery at 100 and connection
 * at Wifi. Because every parameter has a default, Kotlin supplies a no-argument constructor, so
 * these defaults hold for keys missing from the JSON.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

data class Debug(
    @SerializedName("NoBeacon") var noBeacon: Int? = 0,
    @SerializedName("MapChange") var mapChange: Int? = 0,
    @SerializedName("LastX") var lastX: Double? = 0.0,
    @SerializedName("LastY") var lastY: Double? = 0.0,
    @SerializedName("NoInternet") var noInternet: Int? = 0,
    @SerializedName("MapID") var mapID: String? = "",
    @SerializedName("Connection") var connection: String? = "Wifi",
    @SerializedName("Battery") var battery: Int? = 100,
)
