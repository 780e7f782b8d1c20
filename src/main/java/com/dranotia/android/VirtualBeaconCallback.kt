package com.dranotia.android

/**
 *  Vitual beacon callback used for scanning locations. Includes an array of Mist virtual beacons and each individual virtual beacon.
 */
interface VirtualBeaconCallback {

    /**
     * Callback once the beacon list has been updated with new Mist Virtual Beacons, or Locations.
     *
     * @param virtualBeacons List of [MistVirtualBeacon]s which are nearby.
     */
    fun onVirtualBeaconListUpdated(virtualBeacons: Array<MistVirtualBeacon>)

    /**
     * Callback with the Mist virtual beacon that is being ranged, or being scanned.
     *
     * @param mistVirtualBeacon [MistVirtualBeacon] that is being ranged.
     */
    fun didRangeVirtualBeacon(mistVirtualBeacon: MistVirtualBeacon)
}
