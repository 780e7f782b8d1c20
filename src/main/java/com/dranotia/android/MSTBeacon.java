/*
 * Holds one beacon sighting as read-only values: identifiers, signal strength, proximity band,
 * distance estimates and a timestamp. The fields are protected and have no setters, so only
 * same-package code or subclasses can fill them. getUUID and getProximityUUID return the same
 * field, and toString leaves out ts.
 */
package com.dranotia.android;

import java.util.UUID;

public class MSTBeacon {

    protected UUID proximityUUID;

    protected int major;

    protected int minor;

    protected int rssi;

    protected Proximity proximity;

    protected double distance;

    protected double accuracy;

    protected long ts;

    /**
     * The constants are in alphabetical order, not distance order, so their ordinals do not rank
     * closeness.
     */
    public enum Proximity {
        ProximityFar,
        ProximityImmediate,
        ProximityNear,
        ProximityUnknown,
    }

    public UUID getUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRSSI() {
        return this.rssi;
    }

    public long getTs() {
        return this.ts;
    }

    public UUID getProximityUUID() {
        return this.proximityUUID;
    }

    public Proximity getProximity() {
        return this.proximity;
    }

    public double getDistance() {
        return this.distance;
    }

    public double getAccuracy() {
        return this.accuracy;
    }

    @Override
    public String toString() {
        return "MSTBeacon{" +
                "proximityUUID=" + proximityUUID +
                ", major=" + major +
                ", minor=" + minor +
                ", rssi=" + rssi +
                ", proximity=" + proximity +
                ", distance=" + distance +
                ", accuracy=" + accuracy +
                '}';
    }

}
