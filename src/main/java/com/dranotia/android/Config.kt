/*
 * Gson-mapped pair of MapTransition and DR settings, each defaulting to an empty instance.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

class Config(
    @SerializedName("MapTransition")
    var MapTransition: MapTransition? = MapTransition(),
    @SerializedName("DR")
    var DR: DR? = DR(),
)
