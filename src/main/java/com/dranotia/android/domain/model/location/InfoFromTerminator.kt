/*
 * Metadata block nested in the location reply; each string stays null when its key is absent.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

/**
 * LatencyMs reads the key Latency_ms and defaults to 0 when that key is absent.
 */
class InfoFromTerminator (
    @SerializedName("ID")
    var ID: String? = null,
    @SerializedName("OrgID")
    var OrgID: String? = null,
    @SerializedName("SiteID")
    var SiteID: String? = null,
    @SerializedName("Timestamp")
    var Timestamp: String? = null,
    @SerializedName("Terminator")
    var Terminator: String? = null,
    @SerializedName("Latency_ms")
    var LatencyMs: Long = 0
)
