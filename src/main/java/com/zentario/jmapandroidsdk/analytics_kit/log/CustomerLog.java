/*
 * Gson-mapped analytics record for one customer, with its id, download details and venues.
 */
package com.zentario.jmapandroidsdk.analytics_kit.log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CustomerLog {

  @SerializedName("id")
  private int id;
  @SerializedName("downloads")
  private DownloadsLog downloads;
  @SerializedName("venues")
  private List<VenueLog> venues = null;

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

  public List<VenueLog> getVenues() {
    return venues;
  }

  /**
   * Creates the venue list on the first add, so getVenues returns null, not an empty list, until a
   * venue is added.
   */
  public void addVenue(VenueLog venue) {
    if (venues == null) venues = new ArrayList<>();
    venues.add(venue);
  }
}
