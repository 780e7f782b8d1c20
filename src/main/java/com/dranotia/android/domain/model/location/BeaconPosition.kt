/*
 * Beacon x and y for Gson, each null when absent.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

data class BeaconPosition(
    @SerializedName("x") var x: Double? = null,
    @SerializedName("y") var y: Double? = null
)
