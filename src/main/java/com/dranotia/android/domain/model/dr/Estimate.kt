package com.dranotia.android.domain.model.dr

import com.google.gson.annotations.SerializedName

/**
 * One location estimate: map, position, motion and geo position.
 */
class Estimate(
    @SerializedName("MapId") var mapId: String? = null,
    @SerializedName("X") var x: Double? = null,
    @SerializedName("Y") var y: Double? = null,
    @SerializedName("Speed") var speed: Double? = null,
    @SerializedName("Heading") var heading: Double? = null,
    @SerializedName("Lat") var lat: Double? = null,
    @SerializedName("Lon") var lon: Double? = null
)
