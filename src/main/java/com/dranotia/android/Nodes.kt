package com.dranotia.android

import com.google.gson.annotations.SerializedName
import com.dranotia.android.domain.usecase.wayfinding.WPNode

/**
 * Nodes class representing a node in a path.
 */
class Nodes {
    /**
     * Serialized keys are fixed by the JSON field names; renaming the property is safe, changing
     * the annotation is not.
     */
    @SerializedName("name")
    var name: String? = null

    @SerializedName("position")
    var position: Position? = Position()

    @SerializedName("edges")
    var edges: Map<String, String>? = null

    /**
     * Returns null when name is null, so callers never receive an unnamed node; position and edges
     * are passed through unchecked and may still be null.
     */
    internal fun toWPNode(): WPNode? {
        var mWPNode: WPNode? = null

        if (name != null) {
            mWPNode =  WPNode().apply {
                this.name = this@Nodes.name
                this.position = this@Nodes.position
                this.edges = this@Nodes.edges
            }
        }

        return mWPNode
    }

    constructor()

    /**
     * Constructor of Nodes class.
     * @param name node name.
     * @param position position.
     * @param edges Map that contains the name and id of the adjacent edges.
     */
    constructor(name: String?, position: Position?, edges: Map<String, String>?) {
        this.name = name
        this.position = position
        this.edges = edges
    }
}
