package com.dranotia.android;

import java.util.UUID;

/**
 * Region filter. The constructors use -1 for a major or minor number that was not given.
 */
public class MSTBeaconRegion {

    /**
     * These fields are package-private, so code in this package can change them after
     * construction.
     */
    UUID proximityUUID;
    int major;
    int minor;
    String identifier;

    /**
     * Creates a beacon region object for matching all beacons with specified proximity UUID.
     * @param proximityUUID The universally unique identifier of the beacon being targeted.
     * @param identifier The identifier for you app to keep track of this region.
     */

    public MSTBeaconRegion(UUID proximityUUID, String identifier) {
        this.proximityUUID = proximityUUID;
        this.identifier = identifier;
        // Both numbers are unspecified, so the region covers every major and minor under the UUID.
        this.major = -1;
        this.minor = -1;
    }

    /**
     * Creates a beacon region object for matching all beacons with specified proximity UUID and major number.
     * @param proximityUUID The universally unique identifier of the beacon being targeted.
     * @param identifier The identifier for you app to keep track of this region.
     * @param major Major Beacon id
     */

    public MSTBeaconRegion(UUID proximityUUID,String identifier, int major) {
        this.proximityUUID = proximityUUID;
        this.identifier = identifier;
        this.major = major;
        // Only the minor number is left unspecified.
        this.minor = -1;
    }

    /**
     * Creates a beacon region object for matching all beacons with specified proximity UUID,
     * a major number, and a minor number.
     * @param proximityUUID The universally unique identifier of the beacon being targeted.
     * @param identifier The identifier for you app to keep track of this region.
     * @param major Major Beacon id
     * @param minor minor Beacon id
     */

    public MSTBeaconRegion(UUID proximityUUID,String identifier, int major, int minor) {
        this.proximityUUID = proximityUUID;
        this.identifier = identifier;
        this.major = major;
        // No check is made here. Passing -1 gives the same region as the shorter constructors.
        this.minor = minor;
    }

    @Override
    public String toString() {
        return "MSTBeaconRegion{" +
                "proximityUUID=" + proximityUUID +
                ", major=" + major +
                ", minor=" + minor +
                ", identifier='" + identifier + '\'' +
                '}';
    }

    public UUID getProximityUUID() {
        return this.proximityUUID;
    }

    public int getMajor() {
        return this.major;
    }

    public int getMinor() {
        return this.minor;
    }

    public String getIdentifier() { return this.identifier; }

}
