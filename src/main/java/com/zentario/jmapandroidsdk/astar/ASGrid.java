/*
 * Builds a search graph once, at construction, from waypoints, paths, path types and building
 * floors. For each waypoint it wraps every path that lists it as a new ASEdge and derives a
 * weighted Neighbor for each other waypoint on those paths; both go into that waypoint's ASNode.
 * Node z is the floor level of the waypoint's map times verticalScale, so floors differ in height.
 * The navigation methods reset node state and look up nodes and path types by id for the search.
 */
package com.zentario.jmapandroidsdk.astar;

import com.zentario.jmapandroidsdk.components.Building;
import com.zentario.jmapandroidsdk.components.Floor;
import com.zentario.jmapandroidsdk.components.Map;
import com.zentario.jmapandroidsdk.components.Path;
import com.zentario.jmapandroidsdk.components.PathType;
import com.zentario.jmapandroidsdk.components.Waypoint;

import java.util.ArrayList;
import java.util.List;

public class ASGrid {

    public List<ASNode> nodes;
    public List<ASEdge> edges;

    public Path[] paths;
    public Waypoint[] waypoints;
    public PathType[] pathTypes;
    public Map[] maps;
    public Building[] buildings;

    /**
     * Height per floor level: level 2 sits at z 200, and buildPath divides by this to recover the
     * level.
     */
    public final float verticalScale = 100;

    public ASGrid(Waypoint[] waypoints, Path[] paths, PathType[] pathTypes, Map[] maps, Building[] buildings) {

        this.waypoints = waypoints;
        this.paths = paths;
        this.pathTypes = pathTypes;
        this.maps = maps;
        this.buildings = buildings;

        this.buildNodesAndEdges();

    }

    private void buildNodesAndEdges() {

        this.nodes = new ArrayList<ASNode>();
        this.edges = new ArrayList<ASEdge>();

        for (int i = 0; i < this.waypoints.length; i++) {
            // Edges are built per waypoint, so two nodes on one path hold separate ASEdge objects
            // and blocking one leaves the other open.
            ASEdge[] nodeEdges = this.getEdgesForWaypoint(this.waypoints[i].id);
            Neighbor[] neighbors = this.findNeighbors(this.waypoints[i].id, nodeEdges);

            ASNode newNode = new ASNode(this.waypoints[i].id
                    , this.waypoints[i].getCoordinates()[0]
                    , this.waypoints[i].getCoordinates()[1]
                    , this.getMapElevation(this.waypoints[i].getMapId())
                    , this.waypoints[i].getMapId()
                    , nodeEdges
                    , neighbors
            );

            this.nodes.add(newNode);
        }

    }

    private Path[] getPathsByWaypointId(int id) {
        List<Path> pathsArray = new ArrayList<Path>();
        for (int i = 0; i < this.paths.length; i++) {
            for (int j = 0; j < this.paths[i].getWaypointIds().length; j++) {
                if (this.paths[i].getWaypointIds()[j] == id) {
                    pathsArray.add(this.paths[i]);
                }
            }
        }
        return pathsArray.toArray(new Path[pathsArray.size()]);
    }

    private Waypoint getWaypointById(int id) {
        for (int i = 0; i < this.waypoints.length; i++) {
            if (this.waypoints[i].id == id) {
                return this.waypoints[i];
            }
        }
        return null;
    }

    private ASEdge[] getEdgesForWaypoint(int id) {

        Path[] paths2 = this.getPathsByWaypointId(id);
        List<ASEdge> edges = new ArrayList<ASEdge>();

        for (int i = 0; i < paths2.length; i++) {

            // Each path's type id must exist in pathTypes, which supplies the weight,
            // accessibility and vertical weight.
            PathType pathType = this.getPathTypeById(paths2[i].getPathTypeId());

            ASEdge newEdge = new ASEdge(paths2[i].id
                    , paths2[i].getWaypointIds()
                    , paths2[i].getPathTypeId()
                    , pathType.getWeight()
                    , pathType.getAccessibility()
                    , pathType.getVerticalWeight()
                    , paths2[i].getDirection()
            );

            edges.add(newEdge);
        }

        return edges.toArray(new ASEdge[edges.size()]);

    }

    private Neighbor[] findNeighbors(int waypointId, ASEdge[] nodeEdges) {

        List<Neighbor> neighborsPerNode = new ArrayList<Neighbor>();

        Waypoint currentNode = this.getWaypointById(waypointId);

        Point a = new Point(currentNode.getCoordinates()[0], currentNode.getCoordinates()[1], this.getMapElevation(currentNode.getMapId()));

        for (int i = 0; i < nodeEdges.length; i++) {

            ASEdge edge = nodeEdges[i];

            for (int j = 0; j < edge.nodes.length; j++) {
                // Every other waypoint on the path becomes a neighbour, not only an adjacent one.
                if (edge.nodes[j] != waypointId) {
                    Waypoint neigh = this.getWaypointById(edge.nodes[j]);
                    Point b = new Point(neigh.getCoordinates()[0], neigh.getCoordinates()[1], this.getMapElevation(neigh.getMapId()));

                    double distance = distance3D(b, a);

                    float preferenceWeights;

                    // On the same floor the target floor's preference scales the cost; across
                    // floors, direction 1 drops steps downward (a above b), 2 drops steps upward,
                    // and any other code passes with weight 1.
                    if (a.z == b.z) {
                        preferenceWeights = getFloorWeight(neigh.getMapId());
                    } else {

                        if (edge.direction == 0) {
                            preferenceWeights = 1;
                        } else if (edge.direction == 1 && a.z > b.z) {
                            continue;
                        } else if (edge.direction == 2 && a.z < b.z) {
                            continue;
                        } else {
                            preferenceWeights = 1;
                        }

                    }

                    // Climbing 100 with vertical weight 1 gives 100 / 2 = 50, so the cost factor
                    // below is 51.
                    float zDist = (float) (Math.abs(b.z - a.z) / (1 + edge.speed));

                    // 0/0, a level step with vertical weight -1, gives NaN, which is treated as no
                    // penalty.
                    if (Float.isNaN(zDist)) {
                        zDist = 0;
                    }

                    // Only type id 1 charges by length; other types count each step as 1, and that
                    // value is also stored as the neighbour's distance.
                    if (edge.type != 1) {
                        distance = 1;
                    }

                    // Example: weight 2, same-floor distance 5, preference 1 gives 2 × 5 × 1 × 1 =
                    // 10.
                    float cost = (float) (edge.cost * distance * preferenceWeights * (1 + zDist));

                    Neighbor curr = new Neighbor(neigh, edge, cost, (float) distance, (float) b.z);
                    neighborsPerNode.add(curr);
                }
            }
        }

        return neighborsPerNode.toArray(new Neighbor[neighborsPerNode.size()]);
    }

    private float getFloorWeight(int mapId) {

        Floor floor = this.getFloorByMapId(mapId);

        // A missing floor and a preference of -1 both count as 0.
        float preference = (floor != null && floor.getPreference() != -1) ? floor.getPreference() : 0;

        // 0 maps to 1; a positive p maps to 1/(p+1), so 3 gives 0.25 and makes the floor cheaper;
        // a negative p maps to 1+|p|, so -2 gives 3.
        if (preference == 0) {
            preference = 1;
        } else if (preference > 0) {
            preference = 1f / (preference + 1);
        } else if (preference < 0) {
            preference = 1 + Math.abs(preference);
        }

        return preference;
    }

    private float getMapElevation(int mapId) {

        for (Building building : this.buildings) {
            for (Floor floor : building.getFloors().getAll()) {
                if (floor.getMap().getId() == mapId) {
                    // The first matching floor wins; an unknown map id sits at elevation 0.
                    return floor.getLevel() * this.verticalScale;
                }
            }
        }
        return 0;
    }

    private Floor getFloorByMapId(int mapId) {

        for (Building building : this.buildings) {
            for (Floor floor : building.getFloors().getAll()) {
                if (floor.getMap().getId() == mapId) {
                    return floor;
                }
            }
        }
        return null;
    }

    private double distance3D(Point a, Point b) {
        // Includes z, so a step between adjacent levels is at least verticalScale long.
        return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2) + Math.pow(a.z - b.z, 2));
    }

    // NAVIGATION METHODS

    public void reset() {
        // Clears costs, flags and parents left by the previous search.
        for (int i = 0; i < this.nodes.size(); i++) {
            this.nodes.get(i).reset();
        }
    }

    public ASNode getNodeById(int id) {

        for (int i = 0; i < this.nodes.size(); i++) {
            if (id == this.nodes.get(i).id) {
                return this.nodes.get(i);
            }
        }

        return null;
    }

    /**
     * Linear scan by id; null when no node matches.
     */
    public ASNode getNeighborNodeObject(int id) {

        for (int i = 0; i < this.nodes.size(); i++) {
            if (id == this.nodes.get(i).id) {
                return this.nodes.get(i);
            }
        }

        return null;
    }

    public PathType getPathTypeById(int id) {

        for (int i = 0; i < this.pathTypes.length; i++) {
            if (this.pathTypes[i].getId() == id) {
                return this.pathTypes[i];
            }
        }

        return null;

    }

}
