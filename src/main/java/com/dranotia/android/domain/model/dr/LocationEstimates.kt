/*
 * Gson model holding backend and client point estimates and an offset, each read from the
 * capitalised JSON key named on it and null when absent.
 */
package com.dranotia.android.domain.model.dr

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LocationEstimates {

    @SerializedName("Backend")
    @Expose
    var backend: PointType? = null

    @SerializedName("Client")
    @Expose
    var client: PointType? = null

    @SerializedName("Offset")
    @Expose
    var offset: Offset? = null
}
