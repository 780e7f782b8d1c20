/*
 * Same lat/lng shape as LatlngBr; Gson leaves a value null when its key is missing.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

class LatlngTl(
        @SerializedName("lat") var lat: Double? = null,
        @SerializedName("lng") var lng: Double? = null
)
