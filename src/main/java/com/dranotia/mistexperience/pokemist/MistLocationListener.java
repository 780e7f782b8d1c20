/*
 * Callback contract that receives relative position updates as a MistPoint and updated arrays of
 * virtual beacons.
 */
package com.dranotia.mistexperience.pokemist;

import com.dranotia.android.MistPoint;
import com.dranotia.android.MistVirtualBeacon;

public interface MistLocationListener {

    void onRelativeLocationUpdated(MistPoint mistPoint);

    void onVirtualBeaconListUpdated(MistVirtualBeacon[] mistVirtualBeacons);
}
