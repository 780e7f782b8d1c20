package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

/**
 * TimeEpoch, SinceTimeEpoch, Duration and tzoffset are Int, so values beyond Int.MAX_VALUE
 * (2147483647) fail to parse. Origin is an Int here but a String in VBeaconMessage. Point defaults
 * to an empty ZonePosition, though parsing may still leave it null.
 */
class ZoneMessage
(
@SerializedName("Extra") var Extra: String? = null ,
@SerializedName("UserID") var UserID: String? = null,
@SerializedName("OrgID") var OrgID: String? = null,
@SerializedName("SiteID") var SiteID: String? = null,
@SerializedName("mapID") var mapID: String? = null,
@SerializedName("clientType") var clientType: String? = null,
@SerializedName("IsRandom") var IsRandom: Boolean? = null,
@SerializedName("ZoneID") var ZoneID: String? = null,
@SerializedName("Point") var Point: ZonePosition? = ZonePosition(),
@SerializedName("Trigger") var Trigger: String? = null,
@SerializedName("Time") var Time: String? = null,
@SerializedName("SinceTime") var SinceTime: String? = null,
@SerializedName("Level") var Level: String? = null,
@SerializedName("TimeEpoch") var TimeEpoch: Int? = null,
@SerializedName("SinceTimeEpoch") var SinceTimeEpoch: Int? = null,
@SerializedName("SessionID") var SessionID: String? = null,
@SerializedName("SessionBehavior") var SessionBehavior: String? = null,
@SerializedName("Duration") var Duration: Int? = null,
@SerializedName("DeltaDuration") var DeltaDuration: Int? = null,
@SerializedName("timezone") var timezone: String? = null,
@SerializedName("tzoffset") var tzoffset: Int? = null,
@SerializedName("origin") var origin: Int? = null
)
