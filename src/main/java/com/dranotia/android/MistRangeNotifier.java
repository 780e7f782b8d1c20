/*
 * Public callback for ranging results: a beacon list together with its region.
 */
package com.dranotia.android;

import java.util.List;

/**
 * Receives the virtual beacons ranged in a region, about once a second while ranging runs.
 */
public interface MistRangeNotifier {
    void didRangeBeaconsInRegion(List<MSTBeacon> beacons, MSTBeaconRegion region);
}
