/*
 * Gson-mapped result of parsing a map: a LoadTimeLog for the timing and an error string, both null
 * until set.
 */
package com.zentario.jmapandroidsdk.analytics_kit.log;

import com.google.gson.annotations.SerializedName;

public class ParsingLog {

  @SerializedName("load_time")
  private LoadTimeLog loadTime;
  @SerializedName("error")
  private String error;

  public LoadTimeLog getLoadTime() {
    return loadTime;
  }

  public void setLoadTime(LoadTimeLog loadTime) {
    this.loadTime = loadTime;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

}
