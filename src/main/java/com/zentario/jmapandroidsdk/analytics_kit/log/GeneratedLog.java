/*
 * Gson-mapped record of one generated route, with an accessibility value as an int, a floor count,
 * the start and end points, and per-floor path segments. The segment list starts empty and grows
 * by one GeneratedPathLog for each addGeneratedPath call. from and to stay null until set.
 */
package com.zentario.jmapandroidsdk.analytics_kit.log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GeneratedLog {

  @SerializedName("accessibility")
  private int accessibility;
  /**
   * Set on its own, so nothing here ties floorCount to the number of segments in generatedPath.
   */
  @SerializedName("floor_count")
  private int floorCount;
  @SerializedName("from")
  private FromLog from;
  @SerializedName("to")
  private ToLog to;
  @SerializedName("generated_path")
  private List<GeneratedPathLog> generatedPath = new ArrayList<>();

  public int getAccessibility() {
    return accessibility;
  }

  public void setAccessibility(int accessibility) {
    this.accessibility = accessibility;
  }

  public int getFloorCount() {
    return floorCount;
  }

  public void setFloorCount(int floorCount) {
    this.floorCount = floorCount;
  }

  public FromLog getFrom() {
    return from;
  }

  public void setFrom(FromLog from) {
    this.from = from;
  }

  public ToLog getTo() {
    return to;
  }

  public void setTo(ToLog to) {
    this.to = to;
  }

  public List<GeneratedPathLog> getGeneratedPath() {
    return generatedPath;
  }

  public void addGeneratedPath(GeneratedPathLog generatedPath) {
    this.generatedPath.add(generatedPath);
  }
}
