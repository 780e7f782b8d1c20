/*
 * Gson-mapped record for one venue, with its id, download details and buildings.
 */
package com.zentario.jmapandroidsdk.analytics_kit.log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class VenueLog {

  @SerializedName("id")
  private int id;
  @SerializedName("downloads")
  private DownloadsLog downloads;
  @SerializedName("buildings")
  private List<BuildingLog> buildings = null;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public List<BuildingLog> getBuildings() {
    return buildings;
  }

  /**
   * Creates the building list on the first add, so getBuildings returns null until then. Each call
   * appends, including duplicates.
   */
  public void addBuilding(BuildingLog building) {
    if (buildings == null) buildings = new ArrayList<>();
    buildings.add(building);
  }

  public DownloadsLog getDownloads() {
    return downloads;
  }

  public void setDownloads(DownloadsLog downloads) {
    this.downloads = downloads;
  }

}
