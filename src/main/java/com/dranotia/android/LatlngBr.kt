/*
 * Gson fills lat and lng from keys of those names; absent keys stay null.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

class LatlngBr(
        @SerializedName("lat") var lat: Double? = null,
        @SerializedName("lng") var lng: Double? = null
)
