/*
 * Gson-mapped record of a single tap on a map. It keeps the coordinates and the time logged as
 * strings, in whatever format the caller passes.
 */
package com.zentario.jmapandroidsdk.analytics_kit.log;

import com.google.gson.annotations.SerializedName;

public class MapTapLog {

  @SerializedName("coordinates")
  private String coordinates;
  @SerializedName("time_logged")
  private String timeLogged;

  public String getCoordinates() {
    return coordinates;
  }

  public void setCoordinates(String coordinates) {
    this.coordinates = coordinates;
  }

  public String getTimeLogged() {
    return timeLogged;
  }

  public void setTimeLogged(String timeLogged) {
    this.timeLogged = timeLogged;
  }

}
