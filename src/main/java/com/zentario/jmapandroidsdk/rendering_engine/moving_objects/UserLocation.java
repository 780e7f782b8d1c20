/*
 * Keeps one shared moving marker, created at class load at (0,0) and reachable only through
 * getInstance, plus a tracking flag that only its own accessors read or write.
 */
package com.zentario.jmapandroidsdk.rendering_engine.moving_objects;

public class UserLocation extends MovingObject {

    private static UserLocation instance = new UserLocation(0,0);

    public static UserLocation getInstance() {
        return instance;
    }

    private boolean tracking;

    private UserLocation(float x, float y) {
        super(x, y);
        // Repeats the counter-scaling that the MovingObject constructor already turns on.
        this.setCounterScale(true);
    }

    public boolean isTracking() {
        return tracking;
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

}
