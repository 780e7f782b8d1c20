/*
 * Gson-mapped record for one map: id, parsing result, show data and the taps made on it. The
 * constructor creates the tap list empty so addMapTap can append at once. parsing and show stay
 * null until set.
 */
package com.zentario.jmapandroidsdk.analytics_kit.log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MapLog {

  @SerializedName("id")
  private int id;
  @SerializedName("parsing")
  private ParsingLog parsing;
  @SerializedName("show")
  private ShowLog show;
  @SerializedName("map_taps")
  private List<MapTapLog> mapTaps;

  public MapLog() {
    this.mapTaps = new ArrayList<>();
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public ParsingLog getParsing() {
    return parsing;
  }

  public void setParsing(ParsingLog parsing) {
    this.parsing = parsing;
  }

  public ShowLog getShow() {
    return show;
  }

  public void setShow(ShowLog show) {
    this.show = show;
  }

  public List<MapTapLog> getMapTaps() {
    return mapTaps;
  }

  public void addMapTap(MapTapLog mapTap) {
    this.mapTaps.add(mapTap);
  }

}
