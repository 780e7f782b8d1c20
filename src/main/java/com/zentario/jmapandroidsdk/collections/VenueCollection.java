/*
 * Holds an array of venues and looks them up by external id, id or name with linear scans through
 * getAll, which stands in an empty array when none was given. The filters return a new array of
 * the matches in array order and compare text without regard to case. getById returns the first
 * venue with the id, or null.
 */
package com.zentario.jmapandroidsdk.collections;

import com.zentario.jmapandroidsdk.components.Venue;

import java.util.ArrayList;

public class VenueCollection implements BaseCollection {
    private Venue[] items;

    public VenueCollection(Venue[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // Counting through getAll makes a null array count as zero.
        return this.getAll().length;
    }

    @Override
    public Venue[] getAll() {
        if (this.items != null) {
            return this.items;
        }

        return new Venue[0];
    }

    @Override
    public Venue[] getByExternalId(String externalId) {
        if (externalId == null || externalId.isEmpty()) {
            return new Venue[0];
        }

        ArrayList<Venue> venues = new ArrayList<>();
        for (Venue venue : this.getAll()) {
            if (venue.getExternalId() != null && venue.getExternalId().equalsIgnoreCase(externalId)) {
                venues.add(venue);
            }
        }

        Venue[] newArray = new Venue[venues.size()];
        newArray = venues.toArray(newArray);

        return newArray;
    }

    @Override
    public Venue getById(int id) {
        for (Venue venue : this.getAll()) {
            if (venue.getId() == id) {
                return venue;
            }
        }

        return null;
    }

    public Venue[] getByName(String name) {
        // A null or empty name returns an empty array. Venues with a null name are skipped rather
        // than compared.
        if (name == null || name.isEmpty()) {
            return new Venue[0];
        }

        ArrayList<Venue> venues = new ArrayList<>();
        for (Venue venue : this.getAll()) {
            if (venue.getName() != null && venue.getName().equalsIgnoreCase(name)) {
                venues.add(venue);
            }
        }

        Venue[] newArray = new Venue[venues.size()];
        newArray = venues.toArray(newArray);

        return newArray;
    }
}
