/*
 * Gson-mapped pair of a destination id and name, written under destination_id and
 * destination_name. The id reads as 0 if it was never set.
 */
package com.zentario.jmapandroidsdk.analytics_kit.log;

import com.google.gson.annotations.SerializedName;

public class DestinationLog {

  @SerializedName("destination_id")
  private int destinationId;
  @SerializedName("destination_name")
  private String destinationName;

  public int getDestinationId() {
    return destinationId;
  }

  public void setDestinationId(int destinationId) {
    this.destinationId = destinationId;
  }

  public String getDestinationName() {
    return destinationName;
  }

  public void setDestinationName(String destinationName) {
    this.destinationName = destinationName;
  }
}
