/*
 * Mutable record of one client: identifier, profile name, current map identifier, PointF location
 * and an availability flag, all set through the single constructor and changeable through setters.
 */
package com.dranotia.mistexperience.uberHelp.uhmodel;

import android.graphics.PointF;

public class UHSdkClientModel {

    private String uuid;
    private String profileName;
    private String currentMapId;
    private PointF locPoint;
    /**
     * Accessors are isAvailable() and setAvailable(), so bean tools see this property as
     * available, not isAvailable.
     */
    private boolean isAvailable;

    public UHSdkClientModel(String uuid, String profileName, String currentMapId, PointF locPoint, boolean isAvailable) {
        this.uuid = uuid;
        this.profileName = profileName;
        this.currentMapId = currentMapId;
        this.locPoint = locPoint;
        this.isAvailable = isAvailable;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getCurrentMapId() {
        return currentMapId;
    }

    public void setCurrentMapId(String currentMapId) {
        this.currentMapId = currentMapId;
    }

    /**
     * Hands out the stored PointF itself, so moving it moves this client too.
     */
    public PointF getLocPoint() {
        return locPoint;
    }

    public void setLocPoint(PointF locPoint) {
        this.locPoint = locPoint;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }
}
