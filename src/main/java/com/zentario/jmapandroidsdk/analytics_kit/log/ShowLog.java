/*
 * Gson-mapped record of a map being shown, holding a count and a list of the times it was shown.
 */
package com.zentario.jmapandroidsdk.analytics_kit.log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ShowLog {

  @SerializedName("count")
  private int count;
  @SerializedName("shown_at")
  private List<String> shownAt = null;

  public ShowLog() {
    this.shownAt = new ArrayList<>();
  }

  public int getCount() {
    return count;
  }

  /**
   * addShownAt does not update count, so the two can differ unless the caller keeps them in step.
   */
  public void setCount(int count) {
    this.count = count;
  }

  public List<String> getShownAtList() {
    return shownAt;
  }

  public void addShownAt(String shownAt) {
    this.shownAt.add(shownAt);
  }

}
