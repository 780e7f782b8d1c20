/*
 * Gson-mapped active flag plus p1, p2 and p3, each defaulting to a new instance.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

class GeoRefParamsv2(
    @SerializedName("active")
    var active: Boolean? = null,
    @SerializedName("p1")
    var p1: P1? = P1(),
    @SerializedName("p2")
    var p2: P2? = P2(),
    @SerializedName("p3")
    var p3: P3? = P3()
)
