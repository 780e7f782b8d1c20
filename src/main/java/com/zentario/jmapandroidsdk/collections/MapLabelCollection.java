/*
 * Wraps a fixed array of map labels and answers lookups over it by linear scans. Each filtering
 * method builds a fresh array of the matches, in array order. The array passed to the constructor
 * is held as is and returned by getAll, so callers share it with this collection. getByExternalId
 * ignores case, and getById returns the first label with the id or null. getByMap, getWithImage
 * and getWithoutImage filter on map instances and on the svg value.
 */
package com.zentario.jmapandroidsdk.collections;

import com.zentario.jmapandroidsdk.components.Map;
import com.zentario.jmapandroidsdk.components.MapLabel;
import com.zentario.jmapandroidsdk.components.MapLabelInstance;

import java.util.ArrayList;

public class MapLabelCollection implements BaseCollection {
    private MapLabel[] items;

    public MapLabelCollection(MapLabel[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // The items array must be non-null here and in the other methods, which all read it
        // without a check.
        return this.items.length;
    }

    @Override
    public MapLabel[] getAll() {
        return this.items;
    }

    @Override
    public MapLabel[] getByExternalId(String externalId) {
        // A null or empty id returns an empty array, so labels whose external id is empty are
        // never matched.
        if (externalId == null || externalId.isEmpty()) {
            return new MapLabel[0];
        }

        ArrayList<MapLabel> labels = new ArrayList<>();
        for (MapLabel label : this.items) {
            if (label.getExternalId() != null && label.getExternalId().equalsIgnoreCase(externalId)) {
                labels.add(label);
            }
        }

        MapLabel[] newArray = new MapLabel[labels.size()];
        // Because newArray already has the exact size, toArray fills it and returns that same
        // array.
        newArray = labels.toArray(newArray);

        return newArray;
    }

    @Override
    public MapLabel getById(int id) {
        for (MapLabel label : this.items) {
            if (label.getId() == id) {
                return label;
            }
        }

        return null;
    }

    /**
     * Return all map labels on a specific map
     */
    public MapLabel[] getByMap(Map map) {
        if (map == null) {
            return new MapLabel[0];
        }
        ArrayList<MapLabel> labels = new ArrayList<>();
        for (MapLabel label : this.items) {
            // A label is added once per instance whose map id equals the map's id, so a label with
            // two instances on that map appears twice. Labels with no instance collection are
            // skipped.
            if (label.getMapLabelInstances() != null) {
                for (MapLabelInstance instance : label.getMapLabelInstances().getAll()) {
                    // Instances with no map id are passed over before the comparison is made.
                    if (instance.getMapId() != null && instance.getMapId() == map.getId()) {
                        labels.add(label);
                    }
                }
            }
        }

        MapLabel[] newArray = new MapLabel[labels.size()];
        newArray = labels.toArray(newArray);

        return newArray;
    }

    /**
     * Return all map labels with images
     */
    public MapLabel[] getWithImage() {
        ArrayList<MapLabel> labels = new ArrayList<>();
        for (MapLabel label : this.items) {
            // Any non-null svg counts, including an empty string, which getWithoutImage also
            // selects, so a label with an empty svg and a name can be in both results.
            if (label.getSvg() != null) {
                labels.add(label);
            }
        }

        MapLabel[] newArray = new MapLabel[labels.size()];
        newArray = labels.toArray(newArray);

        return newArray;
    }

    /**
     * Return all map labels without images
     */
    public MapLabel[] getWithoutImage() {
        ArrayList<MapLabel> labels = new ArrayList<>();
        for (MapLabel label : this.items) {
            // Labels without a name are left out even when they have no svg.
            if (label.getName() != null && (label.getSvg() == null || label.getSvg().isEmpty())) {
                labels.add(label);
            }
        }

        MapLabel[] newArray = new MapLabel[labels.size()];
        newArray = labels.toArray(newArray);

        return newArray;
    }
}
