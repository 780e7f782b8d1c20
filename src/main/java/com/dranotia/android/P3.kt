/*
 * Same shape as P2: a mist_xy point paired with lat_lon, each defaulting to an empty instance.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

class P3 {
    @SerializedName("mist_xy") var mistXy: MistXy? = MistXy()
    @SerializedName("lat_lon") var latLon: LatLon? = LatLon()

    constructor()

    constructor(mistXy: MistXy?, latLon: LatLon?) {
        this.mistXy = mistXy
        this.latLon = latLon
    }
}
