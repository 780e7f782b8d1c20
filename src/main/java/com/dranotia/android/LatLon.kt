/*
 * Gson reads the JSON keys x and y here; a missing key leaves null.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

class LatLon (
        @SerializedName("x") var x:Double?=null,
        @SerializedName("y") var y:Double?=null
) {
}
