/*
 * Holds a list item's name and distance, which cannot change after construction. The four-argument
 * constructor calls the two-argument one first, so an item built without a URL keeps url and vbId
 * null.
 */
package com.dranotia.mistexperience.organisation.fragments.wayfinding.model;

/**
 * One virtual beacon as the wayfinding screen lists it: its name and its distance in metres from
 * the current position; a beacon that opens a browser alert also carries its URL and id.
 */
public class VBeaconItem {

    private String name;
    private double distance;
    private String url;
    /**
     * Only the four-argument constructor sets this, and this class has no getter for it.
     */
    private String vbId;

    public VBeaconItem(String name, double distance) {
        this.name = name;
        this.distance = distance;
    }

    public VBeaconItem(String name, double distance, String url, String vbId) {
        this(name, distance);
        this.url = url;
        this.vbId = vbId;
    }

    public String getName() {
        return name;
    }

    public double getDistance() {
        return distance;
    }

    public String getUrl() {
        return url;
    }
}
