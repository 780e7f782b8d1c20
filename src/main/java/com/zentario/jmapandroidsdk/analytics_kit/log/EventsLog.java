/*
 * Top-level Gson-mapped analytics record that holds the list of customer logs under the customers
 * key.
 */
package com.zentario.jmapandroidsdk.analytics_kit.log;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EventsLog {
  @SerializedName("customers")
  private List<CustomerLog> customers = null;
  public List<CustomerLog> getCustomers() {
    return customers;
  }

  public void setCustomers(List<CustomerLog> customers) {
    this.customers = customers;
  }
}
