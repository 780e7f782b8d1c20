/*
 * Holds one path as seen from a single waypoint: the waypoint ids it joins, its type id, weight,
 * accessibility level, vertical factor and direction code, plus a blocked flag that starts false
 * and is toggled by the search utilities.
 */
package com.zentario.jmapandroidsdk.astar;

public class ASEdge {
    public int id;
    public Integer[] nodes;
    public int type; // maps pathType
    public float cost; // weight
    public int accessibility;
    public float speed;
    public int direction;
    private boolean blocked;

    public ASEdge(int id, Integer[] nodes, int type, float cost, int accessibility, float speed, int direction) {
        this.id = id;
        this.nodes = nodes;
        this.type = type;
        this.cost = cost;
        this.accessibility = accessibility;
        this.speed = speed;
        this.direction = direction;

        this.blocked = false;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
