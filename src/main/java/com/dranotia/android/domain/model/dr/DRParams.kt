package com.dranotia.android.domain.model.dr

import com.google.gson.annotations.SerializedName

/**
 * The dead-reckoning state sent with each location request.
 */
class DRParams(
    @SerializedName("Status") var status: Int? = null,
    @SerializedName("Valid") var valid: Boolean? = null,
    @SerializedName("Heading") var heading: Double? = null,
    @SerializedName("Speed") var speed: Double? = null,
    @SerializedName("VX") var vx: Double? = null,
    @SerializedName("VY") var vy: Double? = null
)
