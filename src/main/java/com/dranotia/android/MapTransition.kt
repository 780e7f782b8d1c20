/*
 * Gson binds the keys Active, TS_MAX_NAMES and MAP_HYSTERESIS here; any missing key stays null.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

class MapTransition(
        @SerializedName("Active") var active: Boolean? = null,
        @SerializedName("TS_MAX_NAMES") var TSMAXNAMES: Double? = null,
        @SerializedName("MAP_HYSTERESIS") var MAPHYSTERESIS: Double? = null
)
