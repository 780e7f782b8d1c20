/*
 * Holds one location reply read by Gson, with each property bound to the JSON key in its
 * @SerializedName. Every constructor parameter has a default, so Kotlin emits a no-arg
 * constructor, and keys missing from the JSON keep these defaults. The nested parts (KHdr,
 * InfoFromTerminator, RawEstimate, Sequence and ReplyPath) and both lists start as fresh empty
 * instances. A reply that omits them still yields non-null objects whose own fields are null or
 * empty.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

/**
 * X, Y, XFloat and YFloat are non-null and default to 0.0, so a missing coordinate cannot be told
 * apart from a real 0.0. The other scalars stay null when their keys are absent.
 */
class EPResponse (
    @SerializedName("X")
    var X: Double = 0.0,
    @SerializedName("YFloat")
    var YFloat: Double = 0.0,
    @SerializedName("Radius")
    var Radius: Double? = null,
    @SerializedName("AngleSet")
    var AngleSet: Boolean? = null,
    @SerializedName("Transform")
    var Transform: ArrayList<Double> = arrayListOf(),
    @SerializedName("KHdr")
    var KHdr: KHdr? = KHdr(),
    @SerializedName("MapName")
    var MapName: String? = null,
    @SerializedName("XFloat")
    var XFloat: Double = 0.0,
    @SerializedName("ErrorValue")
    var ErrorValue: Double? = null,
    @SerializedName("UniqueID")
    var UniqueID: String? = null,
    @SerializedName("Ple")
    var Ple: Double? = null,
    @SerializedName("Angle")
    var Angle: Double? = null,
    @SerializedName("ZoneRequestUsed")
    var ZoneRequestUsed: Boolean? = null,
    @SerializedName("Cov")
    var Cov: Cov? = Cov(),
    @SerializedName("RMSD")
    var RMSD: Double? = null,
    @SerializedName("InfoFromTerminator")
    var InfoFromTerminator: InfoFromTerminator? = InfoFromTerminator(),
    @SerializedName("Motion")
    var Motion: Boolean? = null,
    @SerializedName("SpeedSet")
    var SpeedSet: Boolean? = null,
    @SerializedName("MistID")
    var MistID: String? = null,
    @SerializedName("RawEstimate")
    var RawEstimate: RawEstimate? = RawEstimate(),
    @SerializedName("Y")
    var Y: Double = 0.0,
    @SerializedName("Speed")
    var Speed: Double? = null,
    @SerializedName("Sequence")
    var Sequence: Sequence? = Sequence(),
    @SerializedName("Probability")
    var Probability: Double? = null,
    @SerializedName("Intercept")
    var Intercept: Double? = null,
    @SerializedName("FeatureFlags")
    var FeatureFlags: ArrayList<FeatureFlags> = arrayListOf(),
    @SerializedName("ReplyPath")
    var ReplyPath: ReplyPath? = ReplyPath(),
    @SerializedName("Timestamp")
    var Timestamp: String? = null,
    @SerializedName("ErrorPresent")
    var ErrorPresent: Boolean? = null,
    @SerializedName("Empty")
    var Empty: Boolean? = null

)
