/*
 * Precomputed step from a waypoint to one neighbour: the target id and coordinates, the total step
 * cost, and the edge's id, type and accessibility copied so the search need not revisit the edge.
 */
package com.zentario.jmapandroidsdk.astar;

import com.zentario.jmapandroidsdk.components.Waypoint;

public class Neighbor {

    public int id;
    public float cost;
    public int accessibility;
    public int edgeId;
    public int edgeTypeId;
    public float distance;

    public double x;
    public double y;
    public float z;

    public Neighbor(Waypoint node, ASEdge edge, float cost, float distance, float z) {
        this.id = node.id;
        this.cost = cost;
        this.accessibility = edge.accessibility;
        this.edgeId = edge.id;
        this.edgeTypeId = edge.type;
        this.distance = distance;

        this.x = node.getCoordinates()[0];
        this.y = node.getCoordinates()[1];

        this.z = z;
    }

}
