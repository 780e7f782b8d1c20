/*
 * Package-private hook that receives ranged beacons with their region.
 */
package com.dranotia.android;

import java.util.List;

interface MistVirtualBeaconListener {
    void setRangeBeacons(List<MSTBeacon> beacons, MSTBeaconRegion region);
}
