/*
 * Gson-mapped record of one floor's part of a generated path: floor id and name, map id and a list
 * of integer points. Each field is written under the JSON key named in its SerializedName.
 */
package com.zentario.jmapandroidsdk.analytics_kit;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GeneratedPathLog {

  @SerializedName("floor_id")
  private int floorId;
  @SerializedName("floor_name")
  private String floorName;
  @SerializedName("map_id")
  private int mapId;
  /**
   * Stays null until setPoints is called. The setter stores the caller's list reference, so later
   * changes to that list show up here.
   */
  @SerializedName("points")
  private List<Integer> points = null;

  public int getFloorId() {
    return floorId;
  }

  public void setFloorId(int floorId) {
    this.floorId = floorId;
  }

  public String getFloorName() {
    return floorName;
  }

  public void setFloorName(String floorName) {
    this.floorName = floorName;
  }

  public int getMapId() {
    return mapId;
  }

  public void setMapId(int mapId) {
    this.mapId = mapId;
  }

  public List<Integer> getPoints() {
    return points;
  }

  public void setPoints(List<Integer> points) {
    this.points = points;
  }
}
