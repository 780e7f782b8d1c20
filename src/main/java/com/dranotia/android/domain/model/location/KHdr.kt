/*
 * Holds TrailName and the Trail list, which defaults to empty, not null, when absent.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

class KHdr (
    @SerializedName("TrailName")
    var TrailName: String? = null,
    @SerializedName("Trail")
    var Trail: ArrayList<Trail> = arrayListOf()
)
