package com.dranotia.android

import com.google.gson.annotations.SerializedName

/**
 * This object is a pair between the Mist X,Y position and the converted lat and lon coordinates.
 *
 * @mistXY [MistXy] of the reference position.
 * @latLon [LatLon] pair of the reference position.
 */
class P1 {
    /**
     * Both fields default to empty objects, so a default-constructed instance never has null
     * mist_xy or lat_lon until set.
     */
    @SerializedName("mist_xy") var mistXy: MistXy? = MistXy()
    @SerializedName("lat_lon") var latLon: LatLon? = LatLon()

    constructor()

    /**
     * Unlike the no-arg constructor, this one accepts and stores nulls.
     */
    constructor(mistXy: MistXy?, latLon: LatLon?) {
        this.mistXy = mistXy
        this.latLon = latLon
    }
}
