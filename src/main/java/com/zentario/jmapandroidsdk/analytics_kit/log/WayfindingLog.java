/*
 * Gson-mapped holder for the routes generated in a building. The list starts empty and grows by
 * one GeneratedLog for each addenerated call.
 */
package com.zentario.jmapandroidsdk.analytics_kit.log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class WayfindingLog {

  @SerializedName("generated")
  private List<GeneratedLog> generated = new ArrayList<>();

  public List<GeneratedLog> getGenerated() {
    return generated;
  }

  public void addenerated(GeneratedLog generatedLog) {
    this.generated.add(generatedLog);
  }
}
