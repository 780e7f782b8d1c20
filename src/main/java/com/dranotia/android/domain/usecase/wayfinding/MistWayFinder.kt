/*
 * Finds a shortest route between two free positions over a waypoint graph. setWpGraph stores the
 * graph, updateDistance loads its nodes into nodesMap and turns each named edge into a
 * Euclidean-weighted adjacency, and getWayFindingPathBetween projects both positions onto their
 * nearest segments, splices temporary start and destination nodes into the graph and runs
 * Dijkstra. Route state (distances, predecessor paths, the temporary edges) lives on the shared
 * WPNode objects, so each query first strips the previous query's nodes and resets every node
 * before searching. Calls must follow that order: setWpGraph empties nodesMap, so a query made
 * before updateDistance finds no segments.
 */
package com.dranotia.android.domain.usecase.wayfinding

import com.dranotia.android.Position

import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList
import kotlin.math.hypot

class MistWayFinder {



    /**
     * Keyed by node name; holds the graph's nodes after updateDistance plus, between queries, the
     * temporary StartNode and DestinationNode entries.
     */
    private val nodesMap: HashMap<String, WPNode> = HashMap()

    /**
     * Replaced by each query; stays an unnamed WPNode without edges when no segment is found.
     */
    private var startNode = WPNode()
    private var destinationNode = WPNode()
    private var wpGraph: WPGraph? = null
    /**
     * Rebuilt per query so each undirected edge is measured once, even though both of its
     * endpoints list it.
     */
    private var segmentsChecked: HashSet<WPSegment>? = null

    /**
     * Clearing nodesMap means updateDistance must run again before the next query can find any
     * segment.
     */
    fun setWpGraph(wpGraph: WPGraph?) {
        this.wpGraph = wpGraph
        nodesMap.clear()
    }

    fun getWayFindingPathBetween(currentLocation: Position, destination: Position): List<Node> {
        updateStartAndDestinationNode(currentLocation, destination)
        // Clears the Dijkstra state the previous query left on the shared nodes; without this, old
        // distances would block relaxation and old paths would leak into the result.
        for (node in nodesMap.values) {
            node.distanceFromSource = Double.MAX_VALUE
            node.shortestPath = LinkedList()
        }
        return calculateShortestPathFromSource(startNode, destinationNode)
    }

    /**
     * Straight-line distance; e.g. (0,0) to (3,4) gives 5.0.
     */
    private fun getDistance(start: Position, end: Position): Double {
        val x1 = start.x
        val x2 = end.x
        val y1 = start.y
        val y2 = end.y
        return hypot(x1 - x2, y1 - y2)
    }

    private fun updateStartAndDestinationNode(currentLocation: Position, destination: Position) {
        // Removes the previous start and destination from the map and from their neighbours'
        // edges.
        deleteStartAndDestinationNode()
        var minStartDistance = Double.MAX_VALUE
        var closestPointFromStartToSegment = Position(Double.MAX_VALUE, Double.MAX_VALUE)
        var closestPointFromDestinationToSegment = Position(Double.MAX_VALUE, Double.MAX_VALUE)
        segmentsChecked = HashSet()
        var minDestinationDistance = Double.MAX_VALUE
        var firstNodeForStartNode: WPNode? = null
        var secondNodeForStartNode: WPNode? = null
        var firstNodeForDestinationNode: WPNode? = null
        var secondNodeForDestinationNode: WPNode? = null
        // nodesMap holds only graph nodes here, because the previous temporary nodes were just
        // removed.
        for (outerGraphNode in nodesMap.values) {
            for (innerGraphNode in outerGraphNode.adjacentNodes!!.keys) {
                // Orders the two names case-insensitively so A–B and B–A build the same segment
                // key; e.g. outer "B" and inner "A" give compare > 0 and the key "AB".
                val compare = outerGraphNode.name?.compareTo(innerGraphNode.name!!, true)
                val segment: WPSegment = if (compare!! < 0) {
                    WPSegment(outerGraphNode.name + innerGraphNode.name)
                } else {
                    WPSegment(innerGraphNode.name + outerGraphNode.name)
                }

                // Only the first visit of an edge is measured; the reverse direction is skipped.
                if (!segmentsChecked!!.contains(segment)) {
                    segmentsChecked!!.add(segment)
                    val startDistanceToSegment = getDistance(
                        currentLocation,
                        getClosestPointOnSegment(outerGraphNode, innerGraphNode, currentLocation)
                    )
                    val destinationDistanceToSegment = getDistance(
                        destination,
                        getClosestPointOnSegment(outerGraphNode, innerGraphNode, destination)
                    )

                    // Strict < keeps the first segment found on a tie, and the visiting order
                    // follows HashMap iteration.
                    if (startDistanceToSegment < minStartDistance) {
                        minStartDistance = getDistance(
                            currentLocation,
                            getClosestPointOnSegment(
                                outerGraphNode,
                                innerGraphNode,
                                currentLocation
                            )
                        )
                        closestPointFromStartToSegment = getClosestPointOnSegment(
                            outerGraphNode,
                            innerGraphNode,
                            currentLocation
                        )
                        secondNodeForStartNode = innerGraphNode
                        firstNodeForStartNode = outerGraphNode
                    }

                    if (destinationDistanceToSegment < minDestinationDistance) {
                        minDestinationDistance = getDistance(
                            destination,
                            getClosestPointOnSegment(outerGraphNode, innerGraphNode, destination)
                        )
                        closestPointFromDestinationToSegment = getClosestPointOnSegment(
                            outerGraphNode,
                            innerGraphNode,
                            destination
                        )
                        secondNodeForDestinationNode = innerGraphNode
                        firstNodeForDestinationNode = outerGraphNode
                    }
                }
            }
        }
        // Both stay null only when no node has any adjacency, leaving startNode unnamed.
        if (firstNodeForStartNode != null && secondNodeForStartNode != null) {
            startNode = getStartNode(
                closestPointFromStartToSegment,
                firstNodeForStartNode,
                secondNodeForStartNode
            )
        }

        if (firstNodeForDestinationNode != null && secondNodeForDestinationNode != null) {
            destinationNode = getDestinationNode(
                closestPointFromDestinationToSegment,
                firstNodeForDestinationNode,
                secondNodeForDestinationNode
            )
        }

        // Both points project onto the same edge, so a direct link lets the search go straight
        // between them instead of only through the edge's endpoints. Both pairs come from the same
        // loop visit, so their order matches; equality here is by name.
        if (firstNodeForStartNode != null && firstNodeForStartNode == firstNodeForDestinationNode &&
            secondNodeForStartNode == secondNodeForDestinationNode &&
            startNode.position != null && destinationNode.position != null
        ) {
            val distance = getDistance(startNode.position!!, destinationNode.position!!)
            startNode.addAdjacentNode(destinationNode, distance)
            destinationNode.addAdjacentNode(startNode, distance)
        }

        // Registers the temporary nodes so the reset loop and the next
        // deleteStartAndDestinationNode can reach them.
        nodesMap[START_NODE_NAME] = startNode
        nodesMap[DESTINATION_NODE_NAME] = destinationNode
    }


    private fun deleteStartAndDestinationNode() {
        // By name, as the graph's nodes outlive this finder and keep a previous finder's edges.
        for (node in nodesMap.values) {
            // Removing through the keys view drops the matching entries from each adjacency map.
            node.adjacentNodes.keys.removeAll { it.name == START_NODE_NAME || it.name == DESTINATION_NODE_NAME }
        }
        nodesMap.remove(START_NODE_NAME)
        nodesMap.remove(DESTINATION_NODE_NAME)
        startNode = WPNode()
        destinationNode = WPNode()
    }

    /**
     * Builds a node named START_NODE_NAME at the projected point and links it both ways to the
     * segment's endpoints, weighted by its distance to each; e.g. point (4,0) on (0,0)-(10,0)
     * gives weights 4.0 and 6.0. If either endpoint has no position, it returns an unnamed node
     * without edges and the graph is left unchanged.
     */
    private fun getStartNode(
        closestPointToCurrentLocation: Position,
        firstNodeForStartNode: WPNode,
        secondNodeForStartNode: WPNode
    ): WPNode {
        val node = WPNode()

        if (firstNodeForStartNode.position != null && secondNodeForStartNode.position != null) {
            node.name = START_NODE_NAME
            node.position = closestPointToCurrentLocation

            val edges: MutableMap<WPNode, Double> = HashMap()
            val distanceStartNodeFirst =
                getDistance(closestPointToCurrentLocation, firstNodeForStartNode.position!!)
            val distanceStartNodeSecond =
                getDistance(closestPointToCurrentLocation, secondNodeForStartNode.position!!)

            edges[firstNodeForStartNode] = distanceStartNodeFirst
            edges[secondNodeForStartNode] = distanceStartNodeSecond

            val firstAdjacentNodes = firstNodeForStartNode.adjacentNodes
            // Writes the reverse edge into the endpoint's own map; the reassignment on the next
            // line sets that same map object back.
            firstAdjacentNodes[node] = distanceStartNodeFirst
            firstNodeForStartNode.adjacentNodes = firstAdjacentNodes
            val secondAdjacentNodes = secondNodeForStartNode.adjacentNodes
            secondAdjacentNodes[node] = distanceStartNodeSecond
            secondNodeForStartNode.adjacentNodes = secondAdjacentNodes

            node.adjacentNodes = edges
        }

        return node
    }

    /**
     * Same construction as getStartNode, with the node named DESTINATION_NODE_NAME.
     */
    private fun getDestinationNode(
        closestPointToDestination: Position,
        firstNodeForDestinationNode: WPNode,
        secondNodeForDestinationNode: WPNode
    ): WPNode {
        val node = WPNode()

        if (firstNodeForDestinationNode.position != null && secondNodeForDestinationNode.position != null) {
            node.name = DESTINATION_NODE_NAME
            node.position = closestPointToDestination

            val edges: MutableMap<WPNode, Double> = HashMap()
            val distanceDestinationNodeFirst =
                getDistance(closestPointToDestination, firstNodeForDestinationNode.position!!)
            val distanceDestinationNodeSecond =
                getDistance(closestPointToDestination, secondNodeForDestinationNode.position!!)

            edges[firstNodeForDestinationNode] = distanceDestinationNodeFirst
            edges[secondNodeForDestinationNode] = distanceDestinationNodeSecond

            val firstAdjacentNodes = firstNodeForDestinationNode.adjacentNodes
            firstAdjacentNodes[node] = distanceDestinationNodeFirst
            firstNodeForDestinationNode.adjacentNodes = firstAdjacentNodes
            val secondAdjacentNodes = secondNodeForDestinationNode.adjacentNodes
            secondAdjacentNodes[node] = distanceDestinationNodeSecond
            secondNodeForDestinationNode.adjacentNodes = secondAdjacentNodes

            node.adjacentNodes = edges
        }

        return node
    }

    /**
     * Loads wpGraph's nodes into nodesMap by name and turns each edge entry into an adjacency.
     * Only the entry's key is read, as the neighbour's name, and the weight is the straight-line
     * distance, or 0.0 when either position is missing. Each entry adds one direction only, so a
     * two-way link needs an entry on both nodes. Keys with no matching node are skipped, and a
     * rerun overwrites the same adjacencies.
     */
    fun updateDistance() {
        if (wpGraph?.nodes != null) {
            for (node in wpGraph!!.nodes!!) {
                nodesMap[node.name!!] = node!!
            }
        }
        for (graphNode in nodesMap.values) {
            if (graphNode.edges != null) {
                for (edge in graphNode.edges!!.entries) {
                    val node: WPNode? = nodesMap[edge.key]

                    if (node != null) {
                        val distance =
                            if (graphNode.position != null && node.position != null) getDistance(
                                graphNode.position!!,
                                node.position!!
                            ) else 0.0

                        graphNode.addAdjacentNode(node, distance)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * A graph node carrying either name would be stripped from adjacencies and overwritten in
         * nodesMap, since nodes compare by name.
         */
        private const val START_NODE_NAME = "StartNode"
        private const val DESTINATION_NODE_NAME = "DestinationNode"

        /**
         * Dijkstra from source. Distances and paths are stored on the WPNode objects and are
         * reset by the caller before each run.
         */
        private fun calculateShortestPathFromSource(source: WPNode, destination: WPNode): List<Node> {
            source.distanceFromSource = 0.0
            val settledNodes = HashSet<WPNode?>()
            val unsettledNodes: MutableSet<WPNode> = HashSet()
            val shortestPath: MutableList<Node> = ArrayList()
            unsettledNodes.add(source)
            var existDestinationNode: WPNode? = destination

            // Runs until every reachable node is settled and does not stop at the destination.
            while (unsettledNodes.size != 0) {
                val currentNode = getLowestDistanceNode(unsettledNodes)

                unsettledNodes.remove(currentNode)
                for ((key, value) in currentNode!!.adjacentNodes) {
                    if (!settledNodes.contains(key)) {
                        calculateMinimumDistance(key, value, currentNode)
                        unsettledNodes.add(key)
                    }
                }
                settledNodes.add(currentNode)

                // equals compares names only, so this matches any node named like the destination.
                if (destination == currentNode) {
                    existDestinationNode = currentNode
                }
            }

            // A settled node's shortestPath lists its predecessors from the source but not the
            // node itself, hence the append. If the destination was never reached, its path is
            // still the empty list from the reset, so the result is the destination alone.
            val existDestinationNodeShortestPath = existDestinationNode?.shortestPath?.contains(destination)

            if (existDestinationNodeShortestPath == false) {
                existDestinationNode!!.shortestPath.add(destination)
            }

            // Converts each entry to Node and drops repeats; Node is a data class, so repeats are
            // matched by name and position.
            for (node in existDestinationNode!!.shortestPath) {
                if (!shortestPath.contains(getNodeFromWPNode(node))) {
                    shortestPath.add(getNodeFromWPNode(node))
                }
            }

            return shortestPath
        }

        /**
         * Linear scan for the smallest distance; returns null if the set is empty or every
         * distance is Double.MAX_VALUE.
         */
        private fun getLowestDistanceNode(unsettledNodes: Set<WPNode?>): WPNode? {
            var lowestDistanceNode: WPNode? = null
            var lowestDistance = Double.MAX_VALUE
            for (node in unsettledNodes) {
                val nodeDistance = node?.distanceFromSource
                if (nodeDistance != null) {
                    if (nodeDistance < lowestDistance) {
                        lowestDistance = nodeDistance
                        lowestDistanceNode = node
                    }
                }
            }
            return lowestDistanceNode
        }

        /**
         * Relaxes one edge. On a shorter route via sourceNode it stores the new distance and
         * copies the source's path with sourceNode appended, so each path grows by one node per
         * step; e.g. a source at 3.0 with path [S] and weight 2.0 gives 5.0 and [S, source].
         */
        private fun calculateMinimumDistance(
            evaluationNode: WPNode,
            edgeWeigh: Double,
            sourceNode: WPNode
        ) {
            val sourceDistance = sourceNode.distanceFromSource
            if (sourceDistance + edgeWeigh < evaluationNode.distanceFromSource) {
                evaluationNode.distanceFromSource = sourceDistance + edgeWeigh
                val shortestPath: MutableList<WPNode> =
                    LinkedList(sourceNode.shortestPath)
                if (!shortestPath.contains(sourceNode)) {
                    shortestPath.add(sourceNode)
                }
                evaluationNode.shortestPath = shortestPath
            }
        }

        /**
         * A missing position counts as the origin (0,0).
         */
        private fun getClosestPointOnSegment(
            startNode: WPNode,
            endNode: WPNode,
            pointOnCurrentLocation: Position
        ): Position {
            val start = startNode.position
            val startX = if (start != null) start!!.x else 0.0
            val startY = if (start != null) start!!.y else 0.0

            val end = endNode.position
            val endX = if (end != null) end!!.x else 0.0
            val endY = if (end != null) end!!.y else 0.0

            val currentLocation = pointOnCurrentLocation
            val currentLocationX = currentLocation.x
            val currentLocationY = currentLocation.y

            // Projection of the point onto the segment line, as a fraction of the segment length
            var u: Double =
                ((currentLocationX - startX) * (endX - startX) + (currentLocationY - startY) * (endY - startY)) / ((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY))

            // Clamps to the nearer endpoint when the projection falls outside the segment; e.g. on
            // (0,0)-(10,0) the point (4,3) gives u=0.4 and (4,0), while (-2,5) gives u=-0.2 and
            // (0,0).
            return if (u < 0) {
                Position(startX, startY)
            } else if (u > 1) {
                Position(endX, endY)
            } else Position(startX + u * (endX - startX), startY + u * (endY - startY))

        }
    }

}
