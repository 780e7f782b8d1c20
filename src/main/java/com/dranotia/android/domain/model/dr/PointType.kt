/*
 * Gson model carrying Raw and Snapped Estimate values, each null when its JSON key is absent.
 */
package com.dranotia.android.domain.model.dr

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PointType {
    @SerializedName("Raw")
    @Expose
    var raw: Estimate? = null
    @SerializedName("Snapped")
    @Expose
    var snapped: Estimate? = null

}
