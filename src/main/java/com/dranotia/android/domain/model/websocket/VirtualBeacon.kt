package com.dranotia.android.domain.model.websocket

import com.google.gson.annotations.SerializedName

/**
 * A virtual beacon of a map, as /maps/{id}/vbeacons lists it.
 */
class VirtualBeacon(
    @SerializedName("id") var id: String? = null,
    @SerializedName("org_id") var orgId: String? = null,
    @SerializedName("site_id") var siteId: String? = null,
    @SerializedName("map_id") var mapId: String? = null,
    @SerializedName("uuid") var uuid: String? = null,
    @SerializedName("major") var major: Int? = null,
    @SerializedName("minor") var minor: Int? = null,
    @SerializedName("name") var name: String? = null,
    @SerializedName("message") var message: String? = null,
    @SerializedName("power") var power: Int? = null,
    @SerializedName("power_mode") var powerMode: String? = null,
    @SerializedName("url") var url: String? = null,
    @SerializedName("created_time") var createdTime: Long? = null,
    @SerializedName("modified_time") var modifiedTime: Long? = null,
    @SerializedName("tag_id") var tagId: String? = null,
    @SerializedName("x") var x: Double? = null,
    @SerializedName("y") var y: Double? = null
)
