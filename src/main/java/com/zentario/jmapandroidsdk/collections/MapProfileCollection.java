/*
 * Holds a fixed array of map profiles and looks them up by linear scan. Matches on external id are
 * gathered into a new array, while getById and getByName return the first match or null. Text
 * comparisons ignore case, and the constructor's array is kept and returned by getAll as is.
 */
package com.zentario.jmapandroidsdk.collections;

import com.zentario.jmapandroidsdk.components.MapProfile;

import java.util.ArrayList;

public class MapProfileCollection implements BaseCollection {
    public MapProfileCollection(MapProfile[] items) {
        this.items = items;
    }

    private MapProfile[] items;

    @Override
    public int getCount() {
        return this.items.length;
    }

    @Override
    public MapProfile[] getAll() {
        return this.items;
    }

    @Override
    public MapProfile[] getByExternalId(String externalId) {
        // Null or empty ids give an empty array before any scan.
        if (externalId == null || externalId.isEmpty()) {
            return new MapProfile[0];
        }

        ArrayList<MapProfile> profiles = new ArrayList<>();
        for (MapProfile profile : this.items) {
            if (profile.getExternalId() != null && profile.getExternalId().equalsIgnoreCase(externalId)) {
                profiles.add(profile);
            }
        }

        MapProfile[] newArray = new MapProfile[profiles.size()];
        newArray = profiles.toArray(newArray);

        return newArray;
    }

    @Override
    public MapProfile getById(int id) {
        for (MapProfile profile : this.items) {
            if (profile.getId() == id) {
                return profile;
            }
        }

        return null;
    }

    public MapProfile getByName(String name) {
        // A null or empty name skips the scan and returns null, as does a name that no profile
        // carries. Profiles with a null name are passed over.
        if (name != null && !name.isEmpty()) {
            for (MapProfile profile : this.items) {
                if (profile.getName() != null && profile.getName().equalsIgnoreCase(name)) {
                    return profile;
                }
            }
        }

        return null;
    }
}
