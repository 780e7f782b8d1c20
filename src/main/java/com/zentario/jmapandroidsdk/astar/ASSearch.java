/*
 * Finds the cheapest route between two waypoints over an ASGrid and splits it into per-floor
 * segments. search expands nodes from a priority buffer ordered by f; h is always 0, so f equals
 * the accumulated cost g and nodes are expanded by cost alone. On reaching the end, buildPath
 * walks parent links back and cuts the route wherever the map id changes. The blocking utilities
 * flag the grid's ASEdge objects, which stay flagged across searches until cleared.
 */
package com.zentario.jmapandroidsdk.astar;

import com.zentario.jmapandroidsdk.main.PriorityBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ASSearch {

    private ASGrid grid;

    public ASSearch(ASGrid grid) {
        this.grid = grid;
    }

    /**
     * Both ids must exist in the grid. A neighbour is skipped when the current node's edge to it
     * is blocked, its accessibility exceeds the given level, or it is already closed; null is
     * returned when no route exists.
     */
    public PathPerFloor[] search(int startId, int endId, int accessibility) {

        // Node state lives on the shared grid, so it must be cleared before each run.
        grid.reset();

        ASNode startNode = grid.getNodeById(startId);
        ASNode endNode = grid.getNodeById(endId);

        PriorityBuffer openList = new PriorityBuffer(new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                return Float.compare(((ASNode) a).f, (((ASNode) b).f));
            }
        });

        startNode.h = 0;

        openList.add(startNode);

        while (openList.size() > 0) {

            ASNode currentNode = (ASNode) openList.remove();

            if (currentNode.id == endNode.id) {
                // ending
                return this.buildPath(currentNode, startNode);
            } else {

                currentNode.closed = true;

                for (int i = 0, len = currentNode.neighbors.length; i < len; i++) {

                    Neighbor curr = currentNode.neighbors[i];

                    ASNode neighbour = grid.getNeighborNodeObject(curr.id);

                    if (!isEdgeBlockedBetweenNodes(currentNode, neighbour)
                            && curr.accessibility <= accessibility
                            && !neighbour.closed) {

                        float gCost = currentNode.g + curr.cost;

                        boolean beenVisited = neighbour.visited;

                        // A queued node is updated only for a cheaper path, then removed and
                        // re-added so the buffer reorders it by the new f.
                        if (!beenVisited || gCost < neighbour.g) {
                            neighbour.visited = true;
                            neighbour.parent = currentNode;
                            neighbour.h = 0;
                            neighbour.g = gCost;
                            neighbour.f = neighbour.g;
                            neighbour.usedEdgeTypeId = curr.edgeTypeId;

                            if (!beenVisited) {
                                openList.add(neighbour);
                            } else {
                                openList.remove(neighbour);
                                openList.add(neighbour);
                            }

                        }

                    }
                }
            }

        }

        // no route
        return null;

    }

    /**
     * Only the start has no parent, so the walk stops there and adds it explicitly. If start
     * equals end the route has one node, no segment is built and null is returned.
     */
    private PathPerFloor[] buildPath(ASNode currentNode, ASNode startNode) {

        List<ASNode> route = new ArrayList<ASNode>();

        ASNode parent = currentNode;

        while (parent.parent != null) {
            route.add(parent);
            parent = parent.parent;
        }

        route.add(startNode);

        Collections.reverse(route);

        // resegment floor paths
        List<ASNode> pointList = new ArrayList<ASNode>();
        List<PathPerFloor> floorList = new ArrayList<PathPerFloor>();

        int prevMapId = -1;

        // For maps A, A, B, reaching index 2 closes segment A with the first two nodes, and the
        // last node alone then forms segment B.
        for (int i = 0; i < route.size(); i++) {

            if (i == 0) {
                prevMapId = route.get(i).mapId;
            }

            // A closed segment takes its level from the previous node's z, its path type from the
            // edge that reached the new floor, and its cost from the accumulated g there.
            if (route.get(i).mapId != prevMapId) {

                PathPerFloor floor = new PathPerFloor();

                floor.seq = (int) (route.get(i - 1).z / grid.verticalScale);

                floor.mapId = prevMapId;

                floor.pathType = grid.getPathTypeById(route.get(i).usedEdgeTypeId);
                floor.points = new ASNode[pointList.size()];

                floor.cost = route.get(i).f;

                for (int j = 0; j < pointList.size(); j++) {
                    ASNode _node = pointList.get(j);
                    floor.points[j] = _node.clone();
                }

                floorList.add(floor);

                pointList.clear();

            }

            prevMapId = route.get(i).mapId;

            pointList.add(route.get(i));

            // The last node closes the final segment, whose cost is the whole route's.
            if (i == route.size() - 1 && i != 0) {

                PathPerFloor floor = new PathPerFloor();

                floor.seq = (int) (route.get(i).z / grid.verticalScale);

                floor.mapId = prevMapId;
                floor.pathType = grid.getPathTypeById(route.get(i).usedEdgeTypeId);
                floor.points = new ASNode[pointList.size()];

                floor.cost = route.get(i).f;

                for (int j = 0; j < pointList.size(); j++) {
                    ASNode _node = pointList.get(j);
                    floor.points[j] = _node.clone();
                }

                floorList.add(floor);

            }

        }

        if (floorList.size() > 0) {
            return floorList.toArray(new PathPerFloor[floorList.size()]);
        } else {
            return null;
        }

    }

    // NAV UTILITIES

    public void shouldBlockEdgeBetweenNodes(ASNode a, ASNode b, boolean shouldBlock) {
        // block or unblock every edge of a that links to b

        ASEdge[] edges = a.edges;

        // break leaves only the id loop, so every edge of a that lists b is changed.
        for (ASEdge edge : edges) {

            for (int id : edge.nodes) {
                if (b.id == id) {
                    edge.setBlocked(shouldBlock);
                    break;
                }
            }

        }

    }

    public boolean isEdgeBlockedBetweenNodes(ASNode a, ASNode b) {
        // blocked state of the first edge of a that links to b

        ASEdge[] edges = a.edges;

        for (ASEdge edge : edges) {

            for (int id : edge.nodes) {
                if (b.id == id) {
                    return edge.isBlocked();
                }
            }

        }

        return false;
    }


    /**
     * Flags every edge on each neighbour that lists this node, so steps from those neighbours into
     * it fail the blocked check; the whole edge is flagged, blocking that neighbour's steps to
     * other waypoints on the same path too.
     */
    public void shouldBlockEntryToNode(ASNode node, boolean entryBlocked) {
        for (Neighbor curr : node.neighbors) {
            ASNode neighbour = grid.getNodeById(curr.id);

            for (ASEdge edge : neighbour.edges) {

                for (int id : edge.nodes) {
                    if (id == node.id) {
                        edge.setBlocked(entryBlocked);
                    }
                }

            }
        }
    }

    /**
     * The search checks only the current node's own edges, so flagging all of them stops every
     * step out.
     */
    public void shouldBlockExitFromNode(ASNode node, boolean exitBlocked) {
        for (ASEdge edge : node.edges) {
            edge.setBlocked(exitBlocked);
        }
    }

}
