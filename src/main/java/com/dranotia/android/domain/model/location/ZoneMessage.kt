/*
 * Describes one zone event in the same Gson-mapped shape as the beacon message and shares keys
 * such as UserID, OrgID, SiteID, mapID, timezone and tzoffset. Every parameter is nullable and has
 * a default, so a no-argument constructor exists.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

/**
 * The epoch, duration, tzoffset and origin fields are Int here, so JSON numbers outside the 32-bit
 * range cannot be read into them. Point defaults to a fresh ZonePosition.
 */
class ZoneMessage
(
@SerializedName("Extra") var extra: String? = null ,
@SerializedName("UserID") var userID: String? = null,
@SerializedName("OrgID") var orgID: String? = null,
@SerializedName("SiteID") var siteID: String? = null,
@SerializedName("mapID") var mapID: String? = null,
@SerializedName("clientType") var clientType: String? = null,
@SerializedName("IsRandom") var isRandom: Boolean? = null,
@SerializedName("ZoneID") var zoneID: String? = null,
@SerializedName("Point") var point: ZonePosition? = ZonePosition(),
@SerializedName("Trigger") var trigger: String? = null,
@SerializedName("Time") var time: String? = null,
@SerializedName("SinceTime") var sinceTime: String? = null,
@SerializedName("Level") var level: String? = null,
@SerializedName("TimeEpoch") var timeEpoch: Int? = null,
@SerializedName("SinceTimeEpoch") var sinceTimeEpoch: Int? = null,
@SerializedName("SessionID") var sessionID: String? = null,
@SerializedName("SessionBehavior") var sessionBehavior: String? = null,
@SerializedName("Duration") var duration: Int? = null,
@SerializedName("DeltaDuration") var deltaDuration: Int? = null,
@SerializedName("timezone") var timezone: String? = null,
@SerializedName("tzoffset") var tzoffset: Int? = null,
@SerializedName("origin") var origin: Int? = null
)
