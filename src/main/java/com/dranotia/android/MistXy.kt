/*
 * Holds an optional x and y pair, serialized by Gson under the keys x and y.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

class MistXy(
    @SerializedName("x") var x: Double? = null,
    @SerializedName("y") var y: Double? = null
)
