/*
 * Holds an array of path types and filters it by external id, name, direction, waypoint or map.
 * Every filter scans getAll in order and copies the matches into a new array. getAll substitutes
 * an empty array for a null one, so every method treats a missing array as an empty collection.
 * The waypoint and map filters look into each path type's own waypoints and stop at the first hit,
 * so each array entry is added to their results at most once. getById returns the first type with
 * the id, or null.
 */
package com.zentario.jmapandroidsdk.collections;

import com.zentario.jmapandroidsdk.components.Map;
import com.zentario.jmapandroidsdk.components.PathType;
import com.zentario.jmapandroidsdk.components.Waypoint;

import java.util.ArrayList;

public class PathTypeCollection implements BaseCollection {
    private PathType[] items;

    public PathTypeCollection(PathType[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // Goes through getAll so that a null array counts as zero instead of throwing.
        return this.getAll().length;
    }

    @Override
    public PathType[] getAll() {
        if (this.items != null) {
            return this.items;
        }

        return new PathType[0];
    }

    @Override
    public PathType[] getByExternalId(String externalId) {
        // Empty and null ids return early with an empty array.
        if (externalId == null || externalId.isEmpty()) {
            return new PathType[0];
        }

        ArrayList<PathType> pathTypes = new ArrayList<>();
        for (PathType pathType : this.getAll()) {
            if (pathType.getExternalId() != null && pathType.getExternalId().equalsIgnoreCase(externalId)) {
                pathTypes.add(pathType);
            }
        }

        PathType[] newArray = new PathType[pathTypes.size()];
        newArray = pathTypes.toArray(newArray);

        return newArray;
    }

    @Override
    public PathType getById(int id) {
        for (PathType pathType : this.getAll()) {
            if (pathType.getId() == id) {
                return pathType;
            }
        }

        return null;
    }

    public PathType[] getByName(String name) {
        if (name == null || name.isEmpty()) {
            return new PathType[0];
        }

        ArrayList<PathType> pathTypes = new ArrayList<>();
        for (PathType pathType : this.getAll()) {
            // Each path type must have a non-null name, because the name is compared without a
            // null check. Case is ignored.
            if (pathType.getName().equalsIgnoreCase(name)) {
                pathTypes.add(pathType);
            }
        }

        PathType[] newArray = new PathType[pathTypes.size()];
        newArray = pathTypes.toArray(newArray);

        return newArray;
    }

    public PathType[] getByDirection(int direction) {
        ArrayList<PathType> pathTypes = new ArrayList<>();
        for (PathType pathType : this.getAll()) {
            // Only exact direction equality selects a path type.
            if (pathType.getDirection() == direction) {
                pathTypes.add(pathType);
            }
        }

        PathType[] newArray = new PathType[pathTypes.size()];
        newArray = pathTypes.toArray(newArray);

        return newArray;
    }

    public PathType[] getByWaypoint(Waypoint waypoint) {
        if (waypoint == null) {
            return new PathType[0];
        }

        ArrayList<PathType> pathTypes = new ArrayList<>();
        // A path type is added once when the waypoint is among its own waypoints, as getByMap
        // checks them.
        for (PathType pathType : this.getAll()) {
            // Here getWaypoints must return non-null for every path type, since this loop has no
            // null check before it.
            for (Waypoint pathTypeWaypoint : pathType.getWaypoints()) {
                // Waypoints are matched by id, not by object identity, so a different Waypoint
                // object with the same id still matches.
                if (pathTypeWaypoint.getId() == waypoint.getId()) {
                    pathTypes.add(pathType);
                    break;
                }
            }
        }

        PathType[] newArray = new PathType[pathTypes.size()];
        newArray = pathTypes.toArray(newArray);

        return newArray;
    }

    public PathType[] getByMap(Map map) {
        // The map's own waypoint array is checked only here. The scan below compares the path
        // types' waypoints against the map's id.
        if (map == null || map.getWaypoints() == null) {
            return new PathType[0];
        }

        ArrayList<PathType> pathTypes = new ArrayList<>();
        // Reads through getAll, so a null array is treated as empty like the other methods.
        for (PathType pathType : this.getAll()) {
            Waypoint[] waypoints = pathType.getWaypoints();
            if (waypoints != null) {
                for (Waypoint waypoint : waypoints) {
                    // The first waypoint on the map settles the match. For example, waypoints on
                    // maps 2, 5 and 5, with map id 5, add the path type once, at the second
                    // waypoint.
                    if (waypoint.getMapId() == map.getId()) {
                        pathTypes.add(pathType);
                        break;
                    }
                }
            }
        }

        PathType[] newArray = new PathType[pathTypes.size()];
        newArray = pathTypes.toArray(newArray);

        return newArray;
    }
}
