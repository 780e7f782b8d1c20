/*
 * Holds one beacon sample, a unique-beam count and a total-beacon count, stamped with wall-clock
 * milliseconds at construction. The metric window uses that timestamp to decide whether the sample
 * is recent enough to count.
 */
package com.dranotia.android;

import java.util.Date;

class MistBeaconMetricEntry {
    private int numUniqueBeams;
    private int totalBeacons;
    private long timestamp;

    public MistBeaconMetricEntry(int numUniqueBeams, int totalBeacons) {
        this.numUniqueBeams = numUniqueBeams;
        this.totalBeacons = totalBeacons;

        Date now = new Date();
        this.timestamp = now.getTime();
    }

    public int getNumUniqueBeams() {
        return numUniqueBeams;
    }

    public int getTotalBeacons() {
        return totalBeacons;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
