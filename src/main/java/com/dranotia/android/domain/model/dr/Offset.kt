/*
 * Gson model whose Raw JSON key maps to a nullable Estimate, which is null when the key is absent.
 */
package com.dranotia.android.domain.model.dr

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Offset {
    @SerializedName("Raw")
    @Expose
    var raw: Estimate? = null

}
