/*
 * Holds an array of Map components and answers lookups for maps and for the paths and waypoints
 * they own. The stored array is read only through getAll(), which turns a null array into an empty
 * one. Waypoint queries layer on each other: getAllWaypoints joins getWaypointsByMap for each map,
 * and the destination and amenity filters start from that full list. The id-matching searches
 * start from the filtered lists. getWaypointsByBuilding goes through the building's floors and
 * each floor's map instead, and no step removes duplicates.
 */
package com.zentario.jmapandroidsdk.collections;

import com.zentario.jmapandroidsdk.components.Amenity;
import com.zentario.jmapandroidsdk.components.Building;
import com.zentario.jmapandroidsdk.components.Destination;
import com.zentario.jmapandroidsdk.components.Floor;
import com.zentario.jmapandroidsdk.components.Location;
import com.zentario.jmapandroidsdk.components.Map;
import com.zentario.jmapandroidsdk.components.Path;
import com.zentario.jmapandroidsdk.components.Waypoint;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The collection of {@link Map} components.
 */
public class MapCollection implements BaseCollection {
    private Map[] items;

    public MapCollection(Map[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // Counts through getAll(), so a collection built from null reports 0.
        return getAll().length;
    }

    @Override
    public Map[] getAll() {
        if (items != null) {
            return items;
        } else
            return new Map[0];

    }

    @Override
    public Map[] getByExternalId(String externalId) {
        if (externalId == null || externalId.isEmpty())
            return new Map[0];

        ArrayList<Map> tempList = new ArrayList<Map>();
        for (Map item : this.getAll()) {
            // Matching ignores case; maps with no external id are skipped.
            if (item.getExternalId() != null && item.getExternalId().equalsIgnoreCase(externalId))
                tempList.add(item);
        }

        return tempList.toArray(new Map[tempList.size()]);
    }

    @Override
    public Map getById(int id) {
        // Returns the first map with the id in array order, or null.
        for (Map map : this.getAll()) {
            if (map.getId() == id) {
                return map;
            }
        }
        return null;
    }

    public Path[] getAllPaths() {
        ArrayList<Path> tempList = new ArrayList<Path>();
        for (Map map : this.getAll()) {
            // Paths are appended map by map in array order.
            tempList.addAll(Arrays.asList(map.getPaths().getAll()));
        }

        return tempList.toArray(new Path[tempList.size()]);
    }

    public Waypoint[] getAllWaypoints() {
        ArrayList<Waypoint> tempList = new ArrayList<Waypoint>();
        for (Map map : this.getAll()) {
            // getWaypointsByMap returns nothing for maps with no waypoint collection, so those
            // maps add nothing here.
            tempList.addAll(Arrays.asList(this.getWaypointsByMap(map)));
        }

        return tempList.toArray(new Waypoint[tempList.size()]);
    }

    public Waypoint[] getWaypointsWithDestinations() {
        ArrayList<Waypoint> tempList = new ArrayList<Waypoint>();
        for (Waypoint waypoint : this.getAllWaypoints()) {
            // Keeps waypoints that have associations and at least one destination id.
            if (waypoint.getAssociations() != null && waypoint.getAssociations().getDestinationIds().length > 0)
                tempList.add(waypoint);
        }

        return tempList.toArray(new Waypoint[tempList.size()]);
    }

    public Waypoint[] getWaypointsWithAmenities() {
        ArrayList<Waypoint> tempList = new ArrayList<Waypoint>();
        for (Waypoint waypoint : this.getAllWaypoints()) {
            if (waypoint.getAssociations() != null && waypoint.getAssociations().getAmenityIds().length > 0)
                tempList.add(waypoint);
        }

        return tempList.toArray(new Waypoint[tempList.size()]);
    }

    public Waypoint[] getWaypointsByDestination(Destination destination) {
        if (destination == null)
            return new Waypoint[0];

        ArrayList<Waypoint> tempList = new ArrayList<Waypoint>();
        // Starting from waypoints that carry destination ids narrows the scan. A waypoint is then
        // kept when any location of the destination lists its id.
        for (Waypoint waypoint : this.getWaypointsWithDestinations()) {
            for (Location location : destination.getLocations()) {
                // Example: if two of the destination's locations both list waypoint 7, waypoint 7
                // is added twice.
                for (int id : location.getWaypointIds())
                    if (waypoint.getId() == id)
                        tempList.add(waypoint);
            }
        }

        return tempList.toArray(new Waypoint[tempList.size()]);
    }

    public Waypoint[] getWaypointsByAmenity(Amenity amenity) {
        if (amenity == null)
            return new Waypoint[0];

        ArrayList<Waypoint> tempList = new ArrayList<Waypoint>();
        for (Waypoint waypoint : this.getWaypointsWithAmenities()) {
            for (Location location : amenity.getLocations()) {
                for (int id : location.getWaypointIds()) {
                    // Same rule as getWaypointsByDestination, applied to the amenity's locations
                    // and to waypoints that carry amenity ids.
                    if (waypoint.getId() == id)
                        tempList.add(waypoint);
                }
            }
        }

        return tempList.toArray(new Waypoint[tempList.size()]);
    }

    public Waypoint[] getWaypointsByFloor(Floor floor) {
        if (floor == null || floor.getMap() == null || floor.getMap().getWaypoints() == null)
            return new Waypoint[0];

        ArrayList<Waypoint> tempList = new ArrayList<Waypoint>();
        // The count check only skips an empty copy; the result is the map's whole waypoint list
        // either way.
        if (floor.getMap().getWaypoints().getCount() > 0) {
            tempList.addAll(Arrays.asList(floor.getMap().getWaypoints().getAll()));
        }

        return tempList.toArray(new Waypoint[tempList.size()]);
    }

    public Waypoint[] getWaypointsByMap(Map map) {
        if (map == null || map.getWaypoints() == null)
            return new Waypoint[0];

        ArrayList<Waypoint> tempList = new ArrayList<Waypoint>();
        if (map.getWaypoints().getCount() > 0) {
            tempList.addAll(Arrays.asList(map.getWaypoints().getAll()));
        }

        return tempList.toArray(new Waypoint[tempList.size()]);
    }

    public Waypoint[] getWaypointsByBuilding(Building building) {
        if (building == null || building.getFloors() == null)
            return new Waypoint[0];

        ArrayList<Waypoint> tempList = new ArrayList<Waypoint>();
        for (Floor floor : building.getFloors().getAll()) {
            // Floors are concatenated in building order without deduplication.
            tempList.addAll(Arrays.asList(this.getWaypointsByFloor(floor)));
        }

        return tempList.toArray(new Waypoint[tempList.size()]);
    }
}
