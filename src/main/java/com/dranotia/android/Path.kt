package com.dranotia.android

import com.google.gson.annotations.SerializedName

/**
 * Path class, containing an array of Nodes.
 * @coordinate String that represents if coordinate space is mist or wgs84.
 * @name Path name.
 * @nodes An array of Nodes.
 */
class Path {
    @SerializedName("coordinate") var coordinate: String? = null
    @SerializedName("name") var name: String? = null
    /**
     * Defaults to an empty list rather than null, so code reading nodes can iterate without a null
     * check.
     */
    @SerializedName("nodes") var nodes: ArrayList<Nodes> = ArrayList()
    @SerializedName("id") var id: String? = null

    constructor()

    /**
     * The given list is stored as is, so later changes to it show up in this path.
     */
    constructor(coordinate: String?, name: String?, nodes: ArrayList<Nodes>, id: String?) {
        this.coordinate = coordinate
        this.name = name
        this.nodes = nodes
        this.id = id
    }
}
