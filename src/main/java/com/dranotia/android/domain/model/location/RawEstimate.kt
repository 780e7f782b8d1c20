/*
 * Three nullable coordinates from the reply's RawEstimate block; each stays null when its key is
 * absent.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

class RawEstimate (
    @SerializedName("X")
    var X: Double? = null,
    @SerializedName("Y")
    var Y: Double? = null,
    @SerializedName("Z")
    var Z: Double? = null
)
