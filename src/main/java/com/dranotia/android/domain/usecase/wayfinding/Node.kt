package com.dranotia.android.domain.usecase.wayfinding

/**
 * Copies only the name and position, leaving out graph state such as edges and distances.
 */
fun getNodeFromWPNode(wpNode: WPNode): Node {
    val node = Node()
    node.name = wpNode.name
    node.position = wpNode.position
    return node
}
