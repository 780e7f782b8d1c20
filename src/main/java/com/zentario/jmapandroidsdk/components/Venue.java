/*
 * A read-only venue record. The customer and map IDs are stored as Integer but returned as int, so
 * both must be filled before their getters are called.
 */
package com.zentario.jmapandroidsdk.components;

import com.google.gson.annotations.SerializedName;

/**
 * Venue Model Class.
 */

public class Venue extends BaseModel {
    private Integer customerId;
    private String name;
    private Integer mapId;
    private Coordinates coordinates;
    /**
     * Gson fills active from the JSON key "status". The initializer gives true only when that key
     * is absent and the object went through its constructor.
     */
    @SerializedName("status")
    private boolean active = true;

    public int getCustomerId() {
        return customerId;
    }

    public String getName() {
        return name;
    }

    public int getMapId() {
        return mapId;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public boolean isActive() {
        return active;
    }
}
