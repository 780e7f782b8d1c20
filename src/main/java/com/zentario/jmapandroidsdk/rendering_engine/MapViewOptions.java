/*
 * Mutable options holder for a single background image string, null until set.
 */
package com.zentario.jmapandroidsdk.rendering_engine;

public class MapViewOptions {
    private String backgroundImage;

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }
}
