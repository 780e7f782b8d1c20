/*
 * Mutable holder of one virtual beacon: its beacon identity (uuid, major, minor), its place on the
 * map, its display text and its power. The fields are public, and the getters cover only some of
 * them.
 */
package com.dranotia.android;

import java.util.UUID;

/**
 * A virtual beacon of the current map, as the cloud lists it.
 */
public class MSTVirtualBeacon {
    public String vbid;
    public String name;
    public String message;
    public String url;
    public String power;
    public int major;
    public int minor;
    public int x;
    public int y;
    public UUID uuid;
    /**
     * Links back to the MSTMap the beacon was listed for.
     */
    public MSTMap map;

    public MSTVirtualBeacon() {
    }

    public String getVbid() {
        return vbid;
    }

    public String getName() {
        return name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getPower() {
        return power;
    }
}
