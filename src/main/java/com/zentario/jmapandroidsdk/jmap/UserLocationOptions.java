package com.zentario.jmapandroidsdk.jmap;

import android.graphics.PointF;

/**
 * Options Class to pass to JMap to instantiate the UserLocation at startup time.
 */

public class UserLocationOptions {

    /**
     * Passed unchanged to addMovingObject. rotation and confidence default to 0 unless set.
     */
    PointF position;
    int rotation;
    int confidence;

    /**
     * Constructor of UserLocation options
     * @param position The position of the UserLocation.
     */
    public UserLocationOptions(PointF position) {
        this.position = position;
        this.rotation = 0;
        this.confidence = 0;
    }

    /**
     * Set rotation of UserLocation.
     * @param rotation The rotation to apply.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Set confidence radius of UserLocation.
     * @param confidence The confidence radius to apply.
     */
    public void setConfidence(int confidence) {
        this.confidence = confidence;
    }

}
