/*
 * Gson model whose fields are read from JSON keys of the same names; every field is nullable and
 * stays null when its key is missing.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

class Cov(
    @SerializedName("XX") var XX: Double? = null,
    @SerializedName("XY") var XY: Double? = null,
    @SerializedName("YY") var YY: Double? = null,
    @SerializedName("MX") var MX: Double? = null,
    @SerializedName("MY") var MY: Double? = null,
    @SerializedName("Present") var Present: Boolean? = null
)
