package com.dranotia.mstwayfindingkit.listeners;

import com.dranotia.android.ErrorType;
import com.dranotia.android.MistMap;
import com.dranotia.android.MistPoint;
import com.dranotia.android.MistVirtualBeacon;
import com.dranotia.android.MistZone;

/**
 * Callbacks the map fragment forwards from the Mist SDK; the fragment calls them only while a
 * listener is set, and drops it in onDestroy.
 */
public interface MSTWayfindingListener {
    /**
     * This function is used to get current relative location
     * @param relativeLocation
     */
    public void onRelativeLocationUpdated(MistPoint relativeLocation);

    /**
     * This function will notify listener about the map which is added in SDK
     * @param map
     */
    public void onMapAdded(MistMap map);

    /**
     * This function will notify listener about the map which is updated by SDK
     * @param map
     */
    public void onMapUpdated(MistMap map);

    /**
     * Trigger of this method update the list of virtual beacons
     * @param beaconsList
     */
    public void onVirtualBeaconListUpdated(MistVirtualBeacon[] beaconsList);

    /**
     * Trigger of this method provides entered RegionOfInterest information
     * @param zone
     */
    public void didEnterZone(MistZone zone);

    /**
     * Trigger of this method provides exited RegionOfInterest information
     * @param zone
     */
    public void didExitZone(MistZone zone);

    /**
     * Trigger of this method provides ranged VB information
     * @param beaconsList
     */
    public void didRangeVirtualBeacon(MistVirtualBeacon beaconsList);

    /**
     * When any error occurs in the SDK process, this method gets trigger
     * @param type
     * @param data
     */
    public void onError(ErrorType type, String data);
}
