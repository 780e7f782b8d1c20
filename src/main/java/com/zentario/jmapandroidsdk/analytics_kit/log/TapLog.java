/*
 * Gson-mapped record of taps on one item, with an id, a count, a waypoint id and a list of logged
 * times.
 */
package com.zentario.jmapandroidsdk.analytics_kit.log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TapLog {

  @SerializedName("id")
  private int id;
  @SerializedName("count")
  private int count;
  @SerializedName("waypoint_id")
  private int waypointId;
  @SerializedName("time_logged")
  private List<String> timeLogged = null;

  /**
   * Creates the time list empty so addTimeLogged can append at once.
   */
  public TapLog() {
    this.timeLogged = new ArrayList<>();
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getCount() {
    return count;
  }

  /**
   * Stored as given, since addTimeLogged leaves it alone. For example, after two addTimeLogged
   * calls count is still 0 unless it was set.
   */
  public void setCount(int count) {
    this.count = count;
  }

  public int getWaypointId() {
    return waypointId;
  }

  public void setWaypointId(int waypointId) {
    this.waypointId = waypointId;
  }

  public List<String> getTimeLogged() {
    return timeLogged;
  }

  public void addTimeLogged(String timeLogged) {
    this.timeLogged.add(timeLogged);
  }

}
