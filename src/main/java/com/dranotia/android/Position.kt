package com.dranotia.android

import com.google.gson.annotations.SerializedName

/**
 * A point in map coordinates.
 */
data class Position(
    @SerializedName("x") var x: Double = 0.0,
    @SerializedName("y") var y: Double = 0.0
)
