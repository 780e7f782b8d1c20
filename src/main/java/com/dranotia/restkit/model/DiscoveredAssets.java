/*
 * Holds one discovered asset seen on a map, filled by Gson from the JSON array that
 * getDiscoveredAssets receives. Each field is bound to the JSON key named in its @SerializedName,
 * and the getters and setters pass values through unchanged.
 */
package com.dranotia.restkit.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DiscoveredAssets {

    /**
     * x, y and last_seen are primitives, so a missing key leaves 0.0, which cannot be told apart
     * from a real zero.
     */
    @Expose
    @SerializedName("x")
    private double x;
    @Expose
    @SerializedName("y")
    private double y;
    @Expose
    @SerializedName("mac")
    private String mac;
    @Expose
    @SerializedName("map_id")
    private String map_id;
    @Expose
    @SerializedName("_id")
    private String _id;
    @Expose
    @SerializedName("last_seen")
    private double last_seen;
    @Expose
    @SerializedName("manufacture")
    private String manufacture;
    /**
     * mfg_company_id is a String, separate from manufacture, and stays null when the JSON omits
     * it, as does every other String field here.
     */
    @Expose
    @SerializedName("mfg_company_id")
    private String mfg_company_id;
    @Expose
    @SerializedName("_ttl")
    private String _ttl;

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

    public String get_ttl() {
        return _ttl;
    }

    public void set_ttl(String _ttl) {
        this._ttl = _ttl;
    }

    public String getMfg_company_id() {
        return mfg_company_id;
    }

    public void setMfg_company_id(String mfg_company_id) {
        this.mfg_company_id = mfg_company_id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public double getLast_seen() {
        return last_seen;
    }

    public void setLast_seen(double last_seen) {
        this.last_seen = last_seen;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

}
