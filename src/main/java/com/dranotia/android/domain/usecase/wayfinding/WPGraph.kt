/*
 * A named list of waypoints that updateDistance loads by name.
 */
package com.dranotia.android.domain.usecase.wayfinding

class WPGraph {
    var name: String? = null
    var nodes: ArrayList<WPNode> = ArrayList()
}
