/*
 * Gson-mapped tap record for a path type, pairing an int id with a TappedLog that stays null until
 * set.
 */
package com.zentario.jmapandroidsdk.analytics_kit.log;

import com.google.gson.annotations.SerializedName;

public class PathTypeLog {

  @SerializedName("id")
  private int id;
  @SerializedName("tapped")
  private TappedLog tapped;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public TappedLog getTapped() {
    return tapped;
  }

  public void setTapped(TappedLog tapped) {
    this.tapped = tapped;
  }

}
