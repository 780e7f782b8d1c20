/*
 * Gson-mapped analytics record for one building, with its id, download and wayfinding details, and
 * lists of icon, map and shape logs. The constructor creates all three lists empty, so the add
 * methods can append at once. The getters return the live lists, so callers can also change them
 * directly. downloads and wayfindings stay null until they are set.
 */
package com.zentario.jmapandroidsdk.analytics_kit.log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BuildingLog {

  @SerializedName("id")
  private int id;
  @SerializedName("downloads")
  private DownloadsLog downloads;
  @SerializedName("wayfindings")
  private WayfindingLog wayfindings;
  @SerializedName("icons")
  private List<IconLog> icons;
  @SerializedName("maps")
  private List<MapLog> maps;
  @SerializedName("shapes")
  private List<ShapeLog> shapes;

  public BuildingLog() {
    this.icons = new ArrayList<>();
    this.maps = new ArrayList<>();
    this.shapes = new ArrayList<>();
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public DownloadsLog getDownloads() {
    return downloads;
  }

  public void setDownloads(DownloadsLog downloads) {
    this.downloads = downloads;
  }

  public WayfindingLog getWayfindings() {
    return wayfindings;
  }

  public void setWayfindings(WayfindingLog wayfindings) {
    this.wayfindings = wayfindings;
  }

  public List<MapLog> getMaps() {
    return maps;
  }

  /**
   * Appends with no duplicate check, so adding the same MapLog twice puts it in the list twice.
   */
  public void addMap(MapLog mapLog) {
    this.maps.add(mapLog);
  }

  public List<IconLog> getIcons() {
    return icons;
  }

  public void addIcon(IconLog iconLog) {
    this.icons.add(iconLog);
  }

  public List<ShapeLog> getShapes() {
    return shapes;
  }

  public void addShape(ShapeLog shapeLog){
    this.shapes.add(shapeLog);
  }
}
