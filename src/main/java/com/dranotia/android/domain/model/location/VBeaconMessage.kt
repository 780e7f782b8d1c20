/*
 * Describes one beacon reading as a Gson-mapped object in which each property binds to the JSON
 * key named in its SerializedName, and several keys differ in casing from their property names.
 * Every value is nullable and every parameter has a default, so Kotlin emits a no-argument
 * constructor that Gson can use.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

/**
 * Only point starts non-null, as a fresh BeaconPosition for each instance. Every other field stays
 * null until it is set, and Gson's default settings leave null fields out of the serialized JSON.
 */
class VBeaconMessage
(
        @SerializedName("Extra") var extra: String? = null,
        @SerializedName("UserID") var userID: String? = null,
        @SerializedName("clientType") var clientType: String? = null,
        @SerializedName("IsRandom") var isRandom: Boolean? = null,
        @SerializedName("OrgID") var orgID: String? = null,
        @SerializedName("SiteID") var siteID: String? = null,
        @SerializedName("mapID") var mapID: String? = null,
        @SerializedName("vbID") var vbID: String? = null,
        @SerializedName("vbUUID") var vbUUID: String? = null,
        @SerializedName("vbMajor") var vbMajor: Int? = null,
        @SerializedName("vbMinor") var vbMinor: Int? = null,
        @SerializedName("proximity") var proximity: String? = null,
        @SerializedName("distance") var distance: Double? = null,
        @SerializedName("rssi") var rssi: Double? = null,
        @SerializedName("Point") var point: BeaconPosition? = BeaconPosition(),
        @SerializedName("timestamp") var timestamp: String? = null,
        @SerializedName("orientation") var orientation: Long? = null,
        @SerializedName("direction") var direction: String? = null,
        @SerializedName("TimeEpoch") var timeEpoch: Long? = null,
        @SerializedName("timezone") var timezone:String? = null,
        @SerializedName("tzoffset") var tzoffset: Long? = null,
        @SerializedName("origin") var origin: String? =  null
)
