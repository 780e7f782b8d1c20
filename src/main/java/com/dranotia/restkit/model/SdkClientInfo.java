/*
 * Gson model that adds map_id to the inherited SdkClients fields. @Expose matters only when Gson
 * excludes fields without it.
 */
package com.dranotia.restkit.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The stats of a single SDK client: the fields of its list entry and the map it is on.
 */
public class SdkClientInfo extends SdkClients {

    @Expose
    @SerializedName("map_id")
    private String map_id;

    public String getMap_id() {
        return map_id;
    }
}
