/*
 * Gson-mapped collection of TapLog entries with a running total.
 */
package com.zentario.jmapandroidsdk.analytics_kit.log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TappedLog {

  @SerializedName("total_count")
  private int totalCount = 0;
  @SerializedName("taps")
  private List<TapLog> taps = new ArrayList<>();

  public List<TapLog> getTaps() {
    return taps;
  }

  /**
   * Each call appends and adds one to totalCount. For example, three addTap calls give totalCount
   * 3, whatever each TapLog's own count holds.
   */
  public void addTap(TapLog tapLog) {
    this.taps.add(tapLog);
    this.totalCount++;
  }

  public int getTotalCount() {
    return this.totalCount;
  }
}
