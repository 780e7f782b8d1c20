/*
 * Mutable holder for one string identifier, one map identifier and a PointF position; the fields
 * are package-private, so any class in this package can change them without the setters.
 */
package com.dranotia.mistexperience.uberHelp.uhmodel;

import android.graphics.PointF;

public class NavigatableClient {

    String  uuid;
    String mapId;
    PointF location;

    public NavigatableClient(String uuid, String mapId, PointF location) {
        this.uuid = uuid;
        this.mapId = mapId;
        this.location = location;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    /**
     * Returns the stored PointF itself, so changing its x or y alters this client's location too.
     */
    public PointF getLocation() {
        return location;
    }

    public void setLocation(PointF location) {
        this.location = location;
    }
}
