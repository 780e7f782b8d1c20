/*
 * Gson-mapped transform settings with three nullable integer ids and two double lists, transform
 * and mercToNat, that start empty rather than null.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

class TransformParams {
    @SerializedName("lid") var lid: Int? = null
    /**
     * No length or order is checked here, so the list keeps whatever the JSON array holds.
     */
    @SerializedName("transform") var transform = ArrayList<Double>()
    @SerializedName("did") var did: Int? = null
    @SerializedName("mercToNat") var mercToNat = ArrayList<Double>()
    @SerializedName("cid") var cid: Int? = null

    constructor()

    constructor(lid: Int?, transform: ArrayList<Double>, did: Int?, mercToNat: ArrayList<Double>, cid: Int?) {
        this.lid = lid
        this.transform = transform
        this.did = did
        this.mercToNat = mercToNat
        this.cid = cid
    }
}
