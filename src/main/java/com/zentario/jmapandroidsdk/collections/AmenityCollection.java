/*
 * Holds an array of Amenity components and answers lookups over it by id, external id, name,
 * keyword, waypoint, map, floor and building. Every lookup reads the array through getAll(), which
 * turns a null array into an empty one. String queries return an empty array for null or empty
 * input. The spatial queries build on each other: getByBuilding asks getByFloor for each floor,
 * getByFloor hands the floor's map to getByMap, and getByMap matches each amenity's own waypoints
 * by map id.
 */
package com.zentario.jmapandroidsdk.collections;

import com.zentario.jmapandroidsdk.components.Amenity;
import com.zentario.jmapandroidsdk.components.Building;
import com.zentario.jmapandroidsdk.components.Floor;
import com.zentario.jmapandroidsdk.components.Map;
import com.zentario.jmapandroidsdk.components.Waypoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The collection of {@link Amenity} components.
 */
public class AmenityCollection implements BaseCollection {
    /**
     * Null is accepted here; getAll() and getCount() treat a null array as empty, and getByMap
     * reads this field through getAll().
     */
    private Amenity[] items;

    public AmenityCollection(Amenity[] items) {
        this.items = items;
    }

    @Override
    public Amenity[] getAll() {
        // Returns the stored array itself, not a copy, so writes into it change this collection;
        // the empty array covers a collection built from null.
        if (items != null) {
            return items;
        } else
            return new Amenity[0];

    }

    @Override
    public int getCount() {
        if (items != null)
            return items.length;
        else
            return 0;
    }

    @Override
    public Amenity[] getByExternalId(String externalId) {
        if (externalId == null || externalId.isEmpty())
            return new Amenity[0];

        ArrayList<Amenity> tempList = new ArrayList<Amenity>();
        for (Amenity item : this.getAll()) {
            // Matching ignores case, and amenities without an external id are skipped, so a query
            // never matches a null id. Every match is collected, so several amenities may share
            // one external id.
            if (item.getExternalId() != null && item.getExternalId().equalsIgnoreCase(externalId))
                tempList.add(item);
        }

        return tempList.toArray(new Amenity[tempList.size()]);
    }

    @Override
    public Amenity getById(int id) {
        // Linear scan in array order: the first amenity with this id wins, and null means none
        // matched.
        for (Amenity item : this.getAll()) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    public Amenity[] getByName(String name) {
        if (name == null || name.isEmpty())
            return new Amenity[0];

        ArrayList<Amenity> tempList = new ArrayList<Amenity>();
        for (Amenity item : this.getAll()) {
            if (item.getName().equalsIgnoreCase(name))
                tempList.add(item);
        }

        return tempList.toArray(new Amenity[tempList.size()]);
    }

    public Amenity[] getByWaypoint(Waypoint waypoint) {
        if (waypoint == null || waypoint.getAssociations() == null)
            return new Amenity[0];

        ArrayList<Amenity> tempList = new ArrayList<Amenity>();
        // Each associated amenity id is resolved against this collection, and ids with no amenity
        // here are dropped. The result keeps the association order, and a repeated id gives a
        // repeated entry.
        for (int id : waypoint.getAssociations().getAmenityIds()) {
            Amenity amenity = this.getById(id);

            if (amenity != null)
                tempList.add(amenity);
        }

        return tempList.toArray(new Amenity[tempList.size()]);
    }

    public Amenity[] getByKeyword(String keyword) {
        if (keyword == null || keyword.isEmpty())
            return new Amenity[0];

        ArrayList<Amenity> tempList = new ArrayList<Amenity>();
        for (Amenity amenity : this.getAll()) {
            // An amenity is added once for every keyword equal to the query ignoring case, so an
            // amenity listing the same keyword twice appears twice.
            for (String currKeyword : amenity.getKeywords()) {
                if (currKeyword.equalsIgnoreCase(keyword))
                    tempList.add(amenity);
            }
        }

        return tempList.toArray(new Amenity[tempList.size()]);
    }

    public Amenity[] getByFloor(Floor floor) {
        if (floor == null || floor.getMap() == null || floor.getMap().getWaypoints() == null)
            return new Amenity[0];

        // The floor is only a route to its map: amenities are matched by their own waypoints' map
        // id, not by the floor's waypoint list.
        return getByMap(floor.getMap());
    }

    public Amenity[] getByMap(Map map) {
        if (map == null || map.getWaypoints() == null)
            return new Amenity[0];

        ArrayList<Amenity> tempList = new ArrayList<Amenity>();
        // Iterates through getAll(), so a collection built from a null array returns empty.
        for (Amenity amenity : this.getAll()) {
            Waypoint[] waypoints = amenity.getWaypoints();

            // Search all of an amenity's waypoints to see if any are on the given map
            if (waypoints != null) {
                for (Waypoint waypoint : waypoints) {
                    // Example: for an amenity with waypoints on maps 3 and 5 and a query for map
                    // 5, the first waypoint is skipped and the second matches. The amenity is
                    // added once, and the break stops the scan.
                    if (waypoint.getMapId() == map.getId()) {
                        tempList.add(amenity);
                        break;
                    }
                }
            }
        }

        return tempList.toArray(new Amenity[tempList.size()]);
    }

    public Amenity[] getByBuilding(Building building) {
        if (building == null || building.getFloors() == null)
            return new com.zentario.jmapandroidsdk.components.Amenity[0];

        ArrayList<Amenity> tempList = new ArrayList<Amenity>();
        for (Floor floor : building.getFloors().getAll()) {
            // An amenity with waypoints on more than one floor of the building comes back from
            // each of those floors, which is why the list is deduplicated below.
            tempList.addAll(Arrays.asList(getByFloor(floor)));
        }

        // Strips any duplicates on multi floor venues
        Set<Amenity> set = new HashSet<Amenity>();
        // The HashSet compares by Amenity's equals and hashCode, and the rebuilt list takes the
        // set's iteration order, so the result is not in floor or array order.
        set.addAll(tempList);
        tempList.clear();
        tempList.addAll(set);

        return tempList.toArray(new com.zentario.jmapandroidsdk.components.Amenity[tempList.size()]);
    }
}
