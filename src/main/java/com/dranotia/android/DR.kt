/*
 * Holds tuning values parsed from the "DR" object of a Config. Each JSON key is bound by its
 * SerializedName, because most property names drop the underscores of their keys (PF_JUMP_DIST
 * maps to PFJUMPDIST). Without the annotation, those keys would no longer match.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable Doubles except Active and FLAGRAWTOSNAP, which are Booleans. Each
 * defaults to null, so a key missing from the payload stays null and can be told apart from an
 * explicit 0.0 or false.
 */
class DR(
    @SerializedName("PF_JUMP_DIST")
    var PFJUMPDIST: Double? = null,

    @SerializedName("MapTransitionHold")
    var MapTransitionHold: Double? = null,

    @SerializedName("MAX_LATENCY")
    var MAXLATENCY: Double? = null,

    @SerializedName("MAX_SNAP_DISTANCE")
    var MAXSNAPDISTANCE: Double? = null,

    @SerializedName("SpeedCorrectionTimescale")
    var SpeedCorrectionTimescale: Double? = null,

    @SerializedName("SPEED")
    var SPEED: Double? = null,

    @SerializedName("JUMP_HYST")
    var JUMPHYST: Double? = null,

    @SerializedName("HeadingCorrectionTimescale")
    var HeadingCorrectionTimescale: Double? = null,

    @SerializedName("COMPASS_CUTOVER")
    var COMPASSCUTOVER: Double? = null,

    @SerializedName("SECONDS_EXPIRE_EPRESPONSE")
    var SECONDSEXPIREEPRESPONSE: Double? = null,

    @SerializedName("GyroCompassTimescale")
    var GyroCompassTimescale: Double? = null,

    @SerializedName("Android_MOTION_FILTER_THRESHOLD")
    var AndroidMOTIONFILTERTHRESHOLD: Double? = null,

    @SerializedName("TIMESCALE_TOWARD_PF")
    var TIMESCALETOWARDPF: Double? = null,

    @SerializedName("IOS_MOTION_FILTER_THRESHOLD")
    var IOSMOTIONFILTERTHRESHOLD: Double? = null,

    @SerializedName("LocationCorrectionTimescale")
    var LocationCorrectionTimescale: Double? = null,

    @SerializedName("Active")
    var Active: Boolean? = null,

    @SerializedName("TIMESCALE_TOWARD_SNAP")
    var TIMESCALETOWARDSNAP: Double? = null,

    @SerializedName("HeadMismatchLength")
    var HeadMismatchLength: Double? = null,

    @SerializedName("NsnapAngles")
    var NsnapAngles: Double? = null,

    @SerializedName("FLAG_RAW_TO_SNAP")
    var FLAGRAWTOSNAP: Boolean? = null,

    @SerializedName("MAXNUDGE")
    var MAXNUDGE: Double? = null
)
