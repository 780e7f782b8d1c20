/*
 * A waypoint carrying graph data plus per-query Dijkstra state that MistWayFinder resets before
 * each search.
 */
package com.dranotia.android.domain.usecase.wayfinding

import com.dranotia.android.Position

import java.util.HashMap
import java.util.LinkedList

class WPNode {
    var name: String? = null
    var edges: Map<String, String>? = null
    var position: Position? = null
    var distanceFromSource = Double.MAX_VALUE
    var adjacentNodes: MutableMap<WPNode, Double> = HashMap()
    var shortestPath: MutableList<WPNode> = LinkedList()

    fun addAdjacentNode(node: WPNode, distance: Double) {
        adjacentNodes[node] = distance
    }

    /**
     * Identity is the name alone, so maps and sets treat same-named nodes as one, and two unnamed
     * nodes count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as WPNode

        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        return name?.hashCode() ?: 0
    }

}
