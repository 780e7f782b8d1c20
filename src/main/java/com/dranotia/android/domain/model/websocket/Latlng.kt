/*
 * Holds an optional latitude and longitude read from the "lat" and "lng" JSON keys.
 */
package com.dranotia.android.domain.model.websocket

import com.google.gson.annotations.SerializedName

class Latlng (
    @field:SerializedName("lat")
    var lat: Double? = null,
    @field:SerializedName("lng")
    var lng: Double? = null
)
