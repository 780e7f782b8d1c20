/*
 * Gson-mapped record of one download: the API endpoint used, its timing as a LoadTimeLog, and an
 * error string. Every field is a plain settable value that stays null until set.
 */
package com.zentario.jmapandroidsdk.analytics_kit.log;

import com.google.gson.annotations.SerializedName;

public class DownloadsLog {

  @SerializedName("api_endpoint")
  private String apiEndpoint;
  @SerializedName("load_time")
  private LoadTimeLog loadTime;
  @SerializedName("error")
  private String error;

  public String getApiEndpoint() {
    return apiEndpoint;
  }

  public void setApiEndpoint(String apiEndpoint) {
    this.apiEndpoint = apiEndpoint;
  }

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
