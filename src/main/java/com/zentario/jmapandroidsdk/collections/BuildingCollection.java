/*
 * Wraps an array of Building components and resolves them by id, external id, name, default choice
 * or map, and flattens their floors into one array. getByMap and getFloorByMap walk the same
 * building-to-floor-to-map chain and match on map id. The first returns the owning building and
 * the second returns the floor. Buildings whose floor collection is still null are skipped by
 * those walks and reported to the log by getAllFloors, so results depend on floors having been
 * populated first.
 */
package com.zentario.jmapandroidsdk.collections;

import android.util.Log;

import com.zentario.jmapandroidsdk.components.Building;
import com.zentario.jmapandroidsdk.components.Floor;
import com.zentario.jmapandroidsdk.components.Map;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The collection of {@link Building} components.
 */
public class BuildingCollection implements BaseCollection {
    /**
     * When null, getDefault falls back to the first building in the array; otherwise it names the
     * building that getDefault looks for.
     */
    private Integer defaultBuildingId;
    public int loadedBuildingCount;

    private Building[] items;

    public BuildingCollection(Building[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Building[] getAll() {
        return items;
    }

    @Override
    public Building[] getByExternalId(String externalId) {
        if (externalId == null || externalId.isEmpty())
            return new Building[0];

        ArrayList<Building> tempList = new ArrayList<Building>();
        for (Building item : items) {
            // Matching ignores case; buildings without an external id never match.
            if (item.getExternalId() != null && item.getExternalId().equalsIgnoreCase(externalId))
                tempList.add(item);
        }

        return tempList.toArray(new Building[tempList.size()]);
    }

    @Override
    public Building getById(int id) {
        // Returns the first building with the id in array order, or null when none has it.
        for (Building item : items) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    public Building[] getByName(String name) {
        if (name == null || name.isEmpty())
            return new Building[0];

        ArrayList<Building> tempList = new ArrayList<Building>();
        for (Building item : this.getAll()) {
            if (item.getName() != null && item.getName().equalsIgnoreCase(name))
                tempList.add(item);
        }

        return tempList.toArray(new Building[tempList.size()]);
    }

    public Building getDefault() {
        // With no default id set, the first element of the array is the default.
        if (defaultBuildingId == null) {
            return items[0];
        }

        for (Building item : items) {
            // If the default id matches no building, the method ends with null rather than the
            // first building.
            if (item.getId() == defaultBuildingId)
                return item;
        }

        return null;
    }

    public Building getByMap(Map map) {
        if (map == null) {
            return null;
        }

        // Iterate through the buildings and their floors to find the given map
        for (Building building : items) {
            if (building.getFloors() != null) {
                for (Floor floor : building.getFloors().getAll()) {
                    // The first floor whose map has the same id decides the building; floors
                    // without a map are passed over.
                    if (floor.getMap() != null && floor.getMap().getId() == map.getId()) {
                        return building;
                    }
                }
            }
        }

        return null;
    }

    public Floor[] getAllFloors() {
        ArrayList<Floor> tempList = new ArrayList<Floor>();
        for (Building building : items) {
            // The building is left out of the result and an error is logged, so the floor list can
            // be partial while buildings are still loading.
            if (building.getFloors() == null)
                Log.e("JMap Error", "No floors to populate or building has not been populated yet. Building ID: " + building.getId());
            else
                tempList.addAll(Arrays.asList(building.getFloors().getAll()));
        }

        return tempList.toArray(new Floor[tempList.size()]);
    }

    public Floor getFloorByMap(Map map) {
        if (map == null)
            return null;

        for (Building building : items) {
            // Skip buildings whose floors have not been populated yet
            if (building.getFloors() == null)
                continue;

            for (Floor floor : building.getFloors().getAll()) {
                // Same walk as getByMap, but returns the matching floor instead of its building.
                if (floor.getMap() != null && floor.getMap().getId() == map.getId())
                    return floor;
            }
        }

        return null;
    }
}
