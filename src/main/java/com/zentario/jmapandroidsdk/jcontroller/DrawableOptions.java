package com.zentario.jmapandroidsdk.jcontroller;

/**
 * Boxed fields keep null as "not specified" so resolveDefaults and callers can tell an unset
 * option from an explicit false.
 */
public class DrawableOptions {
    private Boolean rotateWithMap = null;
    private Boolean scaleWithMap = null;
    private Boolean flipWithRotation = null;
    private Float scale = null;
    private Boolean fixed = null;

    public DrawableOptions() {}

    /**
     * Package-private so only this package can create options with the fixed flag preset.
     */
    DrawableOptions(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * Sets default options, but doesn't override those specifically set by user.
     */
    void resolveDefaults() {
        // Default to rotating drawables if we flip
        if (flipWithRotation!=null && flipWithRotation && rotateWithMap==null) rotateWithMap = true;
        // Default to not flipping drawables if we rotate
        if (rotateWithMap!=null && rotateWithMap && flipWithRotation==null) flipWithRotation = false;
    }

    /**
     * Returns null when fixed was never set, so unboxing into boolean would throw.
     */
    Boolean getFixed() {
        return fixed;
    }

    void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     *
     * @return true if user wants to rotate icons with map, false otherwise, or null if not specified.
     */
    public Boolean shouldRotateWithMap() {
        // Null means unset; resolveDefaults may fill it in only while it is still null.
        return rotateWithMap;
    }

    /**
     * @param rotateWithMap  whether user wants to rotate icons with map
     */
    public void setRotateWithMap(boolean rotateWithMap) {
        this.rotateWithMap = rotateWithMap;
    }

    /**
     *
     * @return true if user wants to scale icons with map, false otherwise, or null if not specified.
     */
    public Boolean shouldScaleWithMap() { return scaleWithMap; }

    /**
     * @param scaleWithMap  whether user wants to scale icons with map
     */
    public void setScaleWithMap(boolean scaleWithMap) {
        this.scaleWithMap = scaleWithMap;
    }

    /**
     *
     * @return true if user wants to flip icons out of rotation, false otherwise, or null if not specified.
     */
    public Boolean shouldFlipWithRotation() {
        return flipWithRotation;
    }

    /**
     * @param flipWithRotation  whether user wants to flip icons out of rotation
     */
    public void setFlipWithRotation(boolean flipWithRotation) { this.flipWithRotation = flipWithRotation; }

    /**
     * @return icon scale, or null if not set.
     */
    public Float getScale() {
        return scale;
    }

    /**
     * Set scale of icon.
     * @param scale icon scale.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }
}
