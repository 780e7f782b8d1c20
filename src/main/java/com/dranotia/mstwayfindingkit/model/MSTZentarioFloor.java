/*
 * Wraps a JMap Floor for the selector. ZentarioMap matches entries by floor id and sets the
 * inherited user-at-floor mark.
 */
package com.dranotia.mstwayfindingkit.model;

import com.zentario.jmapandroidsdk.components.Floor;

/**
 * A floor of the Zentario venue in the floor selector, marked when the user is on it.
 */
public class MSTZentarioFloor extends MSTFloor {
    private final Floor floor;

    public MSTZentarioFloor(Floor floor) {
        this.floor = floor;
    }

    public Floor getFloor() {
        return floor;
    }
}
