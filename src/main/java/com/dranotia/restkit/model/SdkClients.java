/*
 * Gson model for one client entry. Each private field is filled from the JSON key named in its
 * @SerializedName and read through a plain getter. Absent keys leave strings null and numbers 0,
 * and last_seen is kept as a double, as sent.
 */
package com.dranotia.restkit.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An SDK client seen on a site or a map, as the site's stats list it. Coordinates are in meters.
 */
public class SdkClients {

    @Expose
    @SerializedName("uuid")
    private String uuid;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("x")
    private double x;
    @Expose
    @SerializedName("y")
    private double y;
    @Expose
    @SerializedName("last_seen")
    private double last_seen;

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getLast_seen() {
        return last_seen;
    }
}
