/*
 * Holds one asset record from a site's BLE asset list. Gson fills it from the JSON array that
 * getBleAssets receives, matching each field to the key in its @SerializedName, and callers read
 * it back through plain getters and setters. No setter checks or converts its value.
 */
package com.dranotia.restkit.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BleAssets {

    /**
     * "_id" and "id" (further down) are separate JSON keys kept in separate fields, so get_id and
     * getId can return different values, and either may be null when its key is absent.
     */
    @Expose
    @SerializedName("_id")
    private String _id;
    /**
     * x, y and last_seen are primitives, so a key missing from the JSON leaves them at 0.0 rather
     * than null, and a caller cannot tell an absent coordinate from a real zero.
     */
    @Expose
    @SerializedName("x")
    private double x;
    @Expose
    @SerializedName("created_time")
    private String created_time;
    @Expose
    @SerializedName("site_id")
    private String site_id;
    @Expose
    @SerializedName("eddystone_url")
    private String eddystone_url;
    @Expose
    @SerializedName("org_id")
    private String org_id;
    @Expose
    @SerializedName("map_id")
    private String map_id;
    @Expose
    @SerializedName("y")
    private double y;
    @Expose
    @SerializedName("mac")
    private String mac;
    @Expose
    @SerializedName("tag_id")
    private String tag_id;
    /**
     * Any String key absent from the JSON, such as _ttl here, leaves its field null, because Gson
     * assigns only the keys it finds.
     */
    @Expose
    @SerializedName("_ttl")
    private String _ttl;
    @Expose
    @SerializedName("id")
    private String id;
    /**
     * last_seen is a double, so a large whole-number value read from JSON arrives as a
     * floating-point number and must be cast if an integer is needed.
     */
    @Expose
    @SerializedName("last_seen")
    private double last_seen;
    @Expose
    @SerializedName("modified_time")
    private String modified_time;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("manufacture")
    private String manufacture;

    public String getManufacture() {
        return manufacture;
    }

    public void setManufacture(String manufacture) {
        this.manufacture = manufacture;
    }

    public String getMap_id() {
        return map_id;
    }

    public void setMap_id(String map_id) {
        this.map_id = map_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSite_id() {
        return site_id;
    }

    public void setSite_id(String site_id) {
        this.site_id = site_id;
    }

    public String getOrg_id() {
        return org_id;
    }

    public void setOrg_id(String org_id) {
        this.org_id = org_id;
    }

    public String getModified_time() {
        return modified_time;
    }

    public void setModified_time(String modified_time) {
        this.modified_time = modified_time;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getTag_id() {
        return tag_id;
    }

    public void setTag_id(String tag_id) {
        this.tag_id = tag_id;
    }
    public String getEddystone_url() {
        return eddystone_url;
    }

    public void setEddystone_url(String eddystone_url) {
        this.eddystone_url = eddystone_url;
    }

    public String getCreated_time() {
        return created_time;
    }

    public void setCreated_time(String created_time) {
        this.created_time = created_time;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getLast_seen() {
        return last_seen;
    }

    public void setLast_seen(double last_seen) {
        this.last_seen = last_seen;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    /**
     * getId reads the "id" key, while get_id above reads "_id"; use whichever matches the key the
     * caller wants.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String get_ttl() {
        return _ttl;
    }

    public void set_ttl(String _ttl) {
        this._ttl = _ttl;
    }

}
