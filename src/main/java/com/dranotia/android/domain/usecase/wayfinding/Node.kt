/*
 * Plain path results: getNodeFromWPNode copies a WPNode's name and position, and WPSegment keys an
 * undirected edge.
 */
package com.dranotia.android.domain.usecase.wayfinding

import com.dranotia.android.Position

fun getNodeFromWPNode(wpNode: WPNode): Node {
    val node = Node()
    node.name = wpNode.name
    node.position = wpNode.position
    return node
}

/**
 * A waypoint of a wayfinding path.
 */
data class Node(var name: String? = null, var position: Position? = null)

data class WPSegment(val name: String)
