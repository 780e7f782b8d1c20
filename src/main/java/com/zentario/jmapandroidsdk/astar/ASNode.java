/*
 * Graph node built from a waypoint, with position, map id, its own edges and precomputed
 * neighbours, plus mutable search state (costs, flags, parent) that the search writes and reset
 * clears before each run.
 */
package com.zentario.jmapandroidsdk.astar;

import android.graphics.PointF;

public class ASNode {

    public int id;

    public double x;
    public double y;
    public double z;

    public int mapId;

    public ASEdge[] edges;
    public Neighbor[] neighbors;

    // internal nav vars
    public float f;
    public float g;
    public float h;
    public boolean visited;
    public boolean closed;
    public ASNode parent;

    public int usedEdgeTypeId;

    public ASNode(int id, double x, double y, double z, int mapId, ASEdge[] edges, Neighbor[] neighbors) {

        this.id = id;

        this.x = x;
        this.y = y;
        this.z = z;

        this.mapId = mapId;

        this.edges = edges;
        this.neighbors = neighbors;

        this.resetState();
    }

    /**
     * Drops z, which is the floor elevation, keeping only the plan coordinates.
     */
    public PointF asPointF() {
        return new PointF((float) this.x, (float) this.y);
    }

    // NAVIGATION METHODS

    private void resetState() {

        // internal nav vars

        this.f = 0;
        this.g = 0;
        this.h = 0;

        this.visited = false;
        this.closed = false;
        this.parent = null;
        // -1 means no edge has reached this node yet; the start node keeps it.
        this.usedEdgeTypeId = -1;

    }

    public void reset() {
        this.resetState();
    }

    @Override
    public ASNode clone() {

        // The arrays are copied but their edges and neighbours are shared, and parent below still
        // points at live grid nodes.
        ASNode clone = new ASNode(this.id, this.x, this.y, this.z, this.mapId, this.edges.clone(), this.neighbors.clone());

        clone.f = this.f;
        clone.g = this.g;
        clone.h = this.h;

        clone.visited = this.visited;
        clone.closed = this.closed;
        clone.parent = this.parent;
        clone.usedEdgeTypeId = this.usedEdgeTypeId;

        return clone;
    }
}
