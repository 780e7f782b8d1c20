/*
 * Keeps an array of paths and filters it by external id, path type id, name, waypoint or
 * direction, each filter returning a new array of the matches in array order. All reads go through
 * getAll, which turns a null array into an empty one, so a collection built from null reports a
 * count of zero and finds nothing. getById returns the first path with the id, or null.
 */
package com.zentario.jmapandroidsdk.collections;

import com.zentario.jmapandroidsdk.components.Path;
import com.zentario.jmapandroidsdk.components.Waypoint;

import java.util.ArrayList;

public class PathCollection implements BaseCollection {
    private Path[] items;

    public PathCollection(Path[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // Counting through getAll keeps a null array from throwing and yields zero.
        return this.getAll().length;
    }

    @Override
    public Path[] getAll() {
        if (this.items != null) {
            return this.items;
        }

        // A new empty array is made on every call while items is null.
        return new Path[0];
    }

    @Override
    public Path[] getByExternalId(String externalId) {
        if (externalId == null || externalId.isEmpty()) {
            return new Path[0];
        }

        ArrayList<Path> paths = new ArrayList<Path>();
        for (Path path : this.getAll()) {
            if (path.getExternalId() != null && path.getExternalId().equalsIgnoreCase(externalId)) {
                paths.add(path);
            }
        }

        Path[] newArray = new Path[paths.size()];
        newArray = paths.toArray(newArray);

        return newArray;
    }

    @Override
    public Path getById(int id) {
        for (Path path : this.getAll()) {
            if (path.getId() == id) {
                return path;
            }
        }

        return null;
    }

    /**
     * No guard is needed for an int argument, and an id that no path has gives an empty array.
     */
    public Path[] getByPathTypeId(int pathTypeId) {
        ArrayList<Path> paths = new ArrayList<Path>();
        for (Path path : this.getAll()) {
            if (path.getPathTypeId() == pathTypeId) {
                paths.add(path);
            }
        }

        Path[] newArray = new Path[paths.size()];
        newArray = paths.toArray(newArray);

        return newArray;
    }

    public Path[] getByName(String name) {
        if (name == null || name.isEmpty()) {
            return new Path[0];
        }

        ArrayList<Path> paths = new ArrayList<>();
        for (Path path : this.getAll()) {
            // Every path must have a non-null name here, since its name is compared without a null
            // check. Case is ignored, so "Main" finds "MAIN".
            if (path.getName().equalsIgnoreCase(name)) {
                paths.add(path);
            }
        }

        Path[] newArray = new Path[paths.size()];
        newArray = paths.toArray(newArray);

        return newArray;
    }

    public Path[] getByWaypoint(Waypoint waypoint) {
        if (waypoint == null) {
            return new Path[0];
        }

        ArrayList<Path> paths = new ArrayList<>();
        for (Path path : this.getAll()) {
            // There is no break, so a path listing the waypoint's id twice, say ids [4, 7, 4] for
            // waypoint 4, is added twice. Each path's waypoint id list and its entries must be
            // non-null.
            for (Integer waypointId : path.getWaypointIds()) {
                if (waypointId.intValue() == waypoint.getId()) {
                    paths.add(path);
                }
            }
        }

        Path[] newArray = new Path[paths.size()];
        newArray = paths.toArray(newArray);

        return newArray;
    }

    public Path[] getByDirection(int direction) {
        ArrayList<Path> paths = new ArrayList<>();
        for (Path path : this.getAll()) {
            // A path is kept only when its direction equals the argument exactly.
            if (path.getDirection() == direction) {
                paths.add(path);
            }
        }

        Path[] newArray = new Path[paths.size()];
        newArray = paths.toArray(newArray);

        return newArray;
    }
}
