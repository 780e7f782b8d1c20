/*
 * Holds an array of waypoints and resolves them by external id, by id, or through the locations of
 * a destination or amenity. getAll stands in an empty array when none was given, so the scans
 * never read a null array. The destination and amenity lookups don't scan the collection
 * themselves. They walk each location's waypoint ids in order and resolve each id with getById, so
 * the result follows the id lists rather than the stored array.
 */
package com.zentario.jmapandroidsdk.collections;

import com.zentario.jmapandroidsdk.components.Amenity;
import com.zentario.jmapandroidsdk.components.Destination;
import com.zentario.jmapandroidsdk.components.Location;
import com.zentario.jmapandroidsdk.components.Waypoint;

import java.util.ArrayList;

public class WaypointCollection implements BaseCollection {
    private Waypoint[] items;

    public WaypointCollection(Waypoint[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null array counts as zero here, through getAll.
        return this.getAll().length;
    }

    @Override
    public Waypoint[] getAll() {
        if (this.items != null) {
            return this.items;
        }

        return new Waypoint[0];
    }

    @Override
    public Waypoint[] getByExternalId(String externalId) {
        if (externalId == null || externalId.isEmpty()) {
            return new Waypoint[0];
        }

        ArrayList<Waypoint> waypoints = new ArrayList<>();
        for (Waypoint waypoint : this.getAll()) {
            if (waypoint.getExternalId() != null && waypoint.getExternalId().equalsIgnoreCase(externalId)) {
                waypoints.add(waypoint);
            }
        }

        Waypoint[] newArray = new Waypoint[waypoints.size()];
        newArray = waypoints.toArray(newArray);

        return newArray;
    }

    @Override
    public Waypoint getById(int id) {
        for (Waypoint waypoint : this.getAll()) {
            // The first waypoint with a matching id wins, and later waypoints with the same id are
            // never reached.
            if (waypoint.getId() == id) {
                return waypoint;
            }
        }

        return null;
    }

    public Waypoint[] getByDestination(Destination destination) {
        if (destination == null) {
            return new Waypoint[0];
        }

        ArrayList<Waypoint> waypoints = new ArrayList<>();
        // Ids are resolved one by one, keeping repeats and order: locations with ids [3, 5] and
        // [5] give three entries, with waypoint 5 twice. An id that no waypoint has adds a null
        // element, and a null id fails when it is unboxed for getById.
        for (Location location : destination.getLocations()) {
            for (Integer waypointId : location.getWaypointIds()) {
                waypoints.add(this.getById(waypointId));
            }
        }

        Waypoint[] newArray = new Waypoint[waypoints.size()];
        newArray = waypoints.toArray(newArray);

        return newArray;
    }

    public Waypoint[] getByAmenity(Amenity amenity) {
        if (amenity == null) {
            return new Waypoint[0];
        }

        ArrayList<Waypoint> waypoints = new ArrayList<>();
        // Works like getByDestination. The locations list and each waypoint id list must be
        // non-null, and unknown ids leave null entries.
        for (Location location : amenity.getLocations()) {
            for (Integer waypointId : location.getWaypointIds()) {
                waypoints.add(this.getById(waypointId));
            }
        }

        Waypoint[] newArray = new Waypoint[waypoints.size()];
        newArray = waypoints.toArray(newArray);

        return newArray;
    }
}
