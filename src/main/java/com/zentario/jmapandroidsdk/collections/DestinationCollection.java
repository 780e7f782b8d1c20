/*
 * Holds an array of Destination components and answers lookups by id, external id, tag, keyword,
 * unit number and location. The location queries form a chain: getByBuilding gathers getByFloor
 * for each floor, and getByFloor and getByMap walk the map's waypoints. getByWaypoint then turns
 * each waypoint's destination ids into destinations through getById. None of these steps removes
 * repeats, so a destination reached through several waypoints, floors or matching tags appears
 * once per path. String queries return an empty array for null or empty input.
 */
package com.zentario.jmapandroidsdk.collections;

import com.zentario.jmapandroidsdk.components.Building;
import com.zentario.jmapandroidsdk.components.Destination;
import com.zentario.jmapandroidsdk.components.Floor;
import com.zentario.jmapandroidsdk.components.Map;
import com.zentario.jmapandroidsdk.components.Waypoint;

import java.util.ArrayList;
import java.util.Arrays;

public class DestinationCollection implements BaseCollection {
    private Destination[] items;

    public DestinationCollection(Destination[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Destination[] getAll() {
        return items;
    }

    @Override
    public Destination[] getByExternalId(String externalId) {
        if (externalId == null || externalId.isEmpty())
            return new Destination[0];

        ArrayList<Destination> tempList = new ArrayList<Destination>();
        // Matching ignores case; destinations with a null external id are skipped.
        for (Destination item : items) {
            if (item.getExternalId() != null && item.getExternalId().equalsIgnoreCase(externalId))
                tempList.add(item);
        }

        return tempList.toArray(new Destination[tempList.size()]);
    }

    @Override
    public Destination getById(int id) {
        // Linear scan returning the first destination with the id, or null; getByWaypoint relies
        // on that null to drop unknown ids.
        for (Destination item : items) {
            if (item.getId() == id)
                return item;
        }

        return null;
    }

    public Destination[] getByTag(String tag) {
        if (tag == null || tag.isEmpty())
            return new Destination[0];

        ArrayList<Destination> tempList = new ArrayList<Destination>();
        for (Destination destination : items) {
            // A destination is added once for each of its tags equal to the query ignoring case.
            for (String currTag : destination.getTags()) {
                if (currTag.equalsIgnoreCase(tag))
                    tempList.add(destination);
            }
        }

        return tempList.toArray(new Destination[tempList.size()]);
    }

    public Destination[] getByKeyword(String keyword) {
        if (keyword == null || keyword.isEmpty())
            return new Destination[0];

        ArrayList<Destination> tempList = new ArrayList<Destination>();
        for (Destination destination : items) {
            // Same per-keyword rule as getByTag: two equal keywords on one destination add it
            // twice.
            for (String currKeyword : destination.getKeywords()) {
                if (currKeyword.equalsIgnoreCase(keyword))
                    tempList.add(destination);
            }
        }

        return tempList.toArray(new Destination[tempList.size()]);
    }

    public Destination[] getByBuilding(Building building) {
        if (building == null || building.getFloors() == null)
            return new Destination[0];

        ArrayList<Destination> tempList = new ArrayList<Destination>();
        // Floors are concatenated in the building's floor order with no deduplication, unlike the
        // amenity version.
        for (Floor floor : building.getFloors().getAll()) {
            tempList.addAll(Arrays.asList(getByFloor(floor)));
        }

        return tempList.toArray(new Destination[tempList.size()]);
    }

    public Destination[] getByFloor(Floor floor) {
        // A floor without a map, or whose map has no waypoint collection, yields an empty result.
        if (floor == null || floor.getMap() == null || floor.getMap().getWaypoints() == null)
            return new Destination[0];

        ArrayList<Destination> tempList = new ArrayList<Destination>();
        // Example: a destination linked from two waypoints on this map is returned twice, once per
        // waypoint.
        for (Waypoint waypoint : floor.getMap().getWaypoints().getAll()) {
            tempList.addAll(Arrays.asList(getByWaypoint(waypoint)));
        }

        return tempList.toArray(new Destination[tempList.size()]);
    }

    public Destination[] getByMap(Map map) {
        if (map == null || map.getWaypoints() == null)
            return new Destination[0];

        ArrayList<Destination> tempList = new ArrayList<Destination>();
        // Identical to getByFloor, except that the map is given directly.
        for (Waypoint waypoint : map.getWaypoints().getAll()) {
            tempList.addAll(Arrays.asList(getByWaypoint(waypoint)));
        }

        return tempList.toArray(new Destination[tempList.size()]);
    }

    public Destination[] getByWaypoint(Waypoint waypoint) {
        if (waypoint == null || waypoint.getAssociations() == null)
            return new Destination[0];

        ArrayList<Destination> tempList = new ArrayList<Destination>();
        // Results follow the order of the waypoint's destination ids, and a repeated id repeats
        // the destination.
        for (int id : waypoint.getAssociations().getDestinationIds()) {
            Destination destination = this.getById(id);

            // In the event of the null return
            if (destination != null) {
                tempList.add(destination);
            }
        }

        return tempList.toArray(new Destination[tempList.size()]);
    }

    public Destination[] getByUnitNumber(String unitNumber) {
        if (unitNumber == null || unitNumber.isEmpty())
            return new Destination[0];

        ArrayList<Destination> tempList = new ArrayList<Destination>();
        for (Destination destination : items) {
            // Equality ignores case and covers the whole unit number; destinations without one
            // never match.
            if (destination.getUnitNumber() != null && destination.getUnitNumber().equalsIgnoreCase(unitNumber))
                tempList.add(destination);
        }

        return tempList.toArray(new Destination[tempList.size()]);
    }
}
