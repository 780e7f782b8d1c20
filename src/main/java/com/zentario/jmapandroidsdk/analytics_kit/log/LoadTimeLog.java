/*
 * Gson-mapped timing record that stores start, end and duration as strings. Nothing here works out
 * duration from start and end, so callers set each one.
 */
package com.zentario.jmapandroidsdk.analytics_kit.log;

import com.google.gson.annotations.SerializedName;

public class LoadTimeLog {

  @SerializedName("duration")
  private String duration;
  @SerializedName("end")
  private String end;
  @SerializedName("start")
  private String start;

  public String getDuration() {
    return duration;
  }

  public void setDuration(String duration) {
    this.duration = duration;
  }

  public String getEnd() {
    return end;
  }

  public void setEnd(String end) {
    this.end = end;
  }

  public String getStart() {
    return start;
  }

  public void setStart(String start) {
    this.start = start;
  }

}
