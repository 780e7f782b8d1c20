/*
 * Wraps an array of Floor components with lookups by id, external id, level, map and destination,
 * plus sorted copies by preference, level and elevation. The sorting methods copy the array into a
 * list and sort that, leaving the stored order alone. sanitizeLevelSequence is the one method that
 * changes state: it replaces the array with its level-sorted copy and renumbers each floor's
 * level. A map is tied to a floor through the floor's getMap(), and floors without a map never
 * match map-based queries.
 */
package com.zentario.jmapandroidsdk.collections;

import com.zentario.jmapandroidsdk.components.Destination;
import com.zentario.jmapandroidsdk.components.Floor;
import com.zentario.jmapandroidsdk.components.Location;
import com.zentario.jmapandroidsdk.components.Map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * The collection of {@link Floor} components.
 */
public class FloorCollection implements BaseCollection {
    private Floor[] items;

    public FloorCollection(Floor[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Floor[] getAll() {
        return items;
    }

    @Override
    public Floor[] getByExternalId(String externalId) {
        if (externalId == null || externalId.isEmpty())
            return new Floor[0];

        ArrayList<Floor> tempList = new ArrayList<Floor>();
        for (Floor item : items) {
            // Matching ignores case; floors with a null external id are skipped.
            if (item.getExternalId() != null && item.getExternalId().equalsIgnoreCase(externalId))
                tempList.add(item);
        }

        return tempList.toArray(new Floor[tempList.size()]);
    }

    @Override
    public Floor getById(int id) {
        for (Floor item : items) {
            if (item.getId() == id)
                return item;
        }

        return null;
    }

    public Floor getByLevel(int level) {
        // Returns the first floor in array order with the level, so after sanitizeLevelSequence
        // each level from 0 to count minus 1 names exactly one floor.
        for (Floor item : items) {
            if (item.getLevel() == level) {
                return item;
            }
        }
        return null;
    }

    public Floor[] getByDestination(Destination destination) {
        if (destination == null || destination.getLocations() == null)
            return new Floor[0];

        ArrayList<Floor> tempList = new ArrayList<Floor>();
        for (Floor floor : items) {
            if (floor.getMap() == null)
                continue;
            for (Location location : destination.getLocations()) {
                // A floor is added once per matching location, so duplicates are possible; floors
                // with no map are skipped above.
                if (location.getMapId() == floor.getMap().getId())
                    tempList.add(floor);
            }
        }

        return tempList.toArray(new Floor[tempList.size()]);
    }

    public Floor getByMap(Map map) {
        if (map == null)
            return null;

        for (Floor floor : this.getAll()) {
            // Returns the first floor whose map id equals the given map's id, or null if none
            // does.
            if (floor.getMap() != null && floor.getMap().getId() == map.getId()) {
                return floor;
            }
        }

        return null;
    }

    public Floor[] getAllSortedByPreference() {
        ArrayList<Floor> list = new ArrayList<Floor>(Arrays.asList(items));
        // Collections.sort is stable, so floors with equal preference keep their array order.
        Collections.sort(list, new Comparator<Floor>() {
            @Override
            public int compare(Floor floor, Floor t1) {
                // Sorts by ascending preference: a negative difference puts the first floor
                // earlier.
                return floor.getPreference() - t1.getPreference();
            }
        });

        return list.toArray(new Floor[list.size()]);
    }

    public Floor[] getAllSortedByLevel() {
        ArrayList<Floor> list = new ArrayList<Floor>(Arrays.asList(items));
        Collections.sort(list, new Comparator<Floor>() {
            @Override
            public int compare(Floor floor, Floor t1) {
                return floor.getLevel() - t1.getLevel();
            }
        });

        return list.toArray(new Floor[list.size()]);
    }

    public Floor[] getAllSortedByElevation() {
        ArrayList<Floor> list = new ArrayList<Floor>(Arrays.asList(items));
        Collections.sort(list, new Comparator<Floor>() {
            @Override
            public int compare(Floor floor, Floor t1) {
                // Double.compare orders by ascending elevation and also gives a fixed order for
                // NaN and signed zeros.
                return Double.compare(floor.getElevation(), t1.getElevation());
            }
        });

        return list.toArray(new Floor[list.size()]);
    }

    public Floor[] getAllSortedByAltitude() {
        // Altitude and elevation are the same sort key here.
        return getAllSortedByElevation();
    }

    public void sanitizeLevelSequence() {
        // Sort the floors by level
        items = getAllSortedByLevel();

        // Renumber the levels from zero
        for (int i = 0; i < items.length; i++) {
            // Example: levels -1, 2 and 5 sort into that order and become 0, 1 and 2. The Floor
            // objects are changed in place, so any other holder of them sees the new levels.
            items[i].setLevel(i);
        }
    }
}
