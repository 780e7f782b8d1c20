/*
 * Mutable pair of flags for one floor: whether the user is on it and whether it is being rendered.
 * Both start false, and code in the same package can also set the fields directly without the
 * setters.
 */
package com.dranotia.mstwayfindingkit.model;

class MSTFloor {
    boolean isUserAtThisFloor;
    boolean isThisFloorRendering;

    public boolean isUserAtThisFloor() {
        return isUserAtThisFloor;
    }

    public void setUserAtThisFloor(boolean isUserAtThisFloor) {
        this.isUserAtThisFloor = isUserAtThisFloor;
    }

    public boolean isThisFloorRendering() {
        return isThisFloorRendering;
    }

    public void setThisFloorRendering(boolean isThisFloorRendering) {
        this.isThisFloorRendering = isThisFloorRendering;
    }
}
