/*
 * Holds one floor of a building with its level, names, preference, elevation and map; the level
 * can be changed after loading.
 */
package com.zentario.jmapandroidsdk.components;

public class Floor extends BaseModel {
    private Integer buildingId;
    private Integer level;
    private String name;
    private String shortName;
    private Integer preference;
    private Float elevation;
    private Map map;

    public Floor() {
    }

    /**
     * getBuildingId, getLevel and getPreference unbox their fields, so each must be set before it
     * is read.
     */
    public int getBuildingId() {
        return buildingId;
    }

    public Map getMap() {
        return map;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getPreference() {
        return preference;
    }

    public float getElevation() {
        // A missing elevation reads as 0; getAltitude returns the same value.
        return elevation != null ? elevation : 0;
    }

    public float getAltitude() {
        // this is just a convenience method
        return elevation != null ? elevation : 0;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String toString() {
        return "id = " + id + ", name = " + name + ", level = " + level + ", shortName = " + shortName;
    }
}
