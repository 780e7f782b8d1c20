package com.dranotia.mstwayfindingkit.listeners;

import com.zentario.jmapandroidsdk.components.Floor;

/**
 * Adds floor-change notification to the general wayfinding callbacks, so one listener can receive
 * both.
 */
public interface MSTZentarioWayfindingListener extends MSTWayfindingListener {
    /**
     * This function notifies when level of map is changed.
     * @param oldFloor
     * @param newFloor
     */
    public void onLevelChange(Floor oldFloor, Floor newFloor);
}
