/*
 * Defines the JSON body of a location request as one mutable Gson-mapped object. It carries
 * identifiers, request and response counters, and nested debug, device, estimate and
 * dead-reckoning parameter objects. It also holds batches of gyroscope, accelerometer,
 * magnetometer and beacon samples.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName
import com.dranotia.android.domain.model.dr.DRParams
import com.dranotia.android.domain.model.dr.LocationEstimates
import com.dranotia.android.domain.model.sensor.Accelerometer
import com.dranotia.android.domain.model.sensor.Gyroscope
import com.dranotia.android.domain.model.sensor.Magnetometer
import java.util.ArrayList

/**
 * Wire keys come only from the SerializedName strings, so renaming a property leaves the payload
 * unchanged but editing a string does not; the beacon list goes out as Beacon and the retry flag
 * as lowercase isRetry. Every parameter has a default, so Kotlin emits a no-argument constructor
 * and Gson-built instances start from these defaults: nested objects and lists non-null, latencies
 * 0, and the RspSeqNum, RspWSNum, OutstReqs and TimeOutReqs counters 1. A default Gson omits null
 * fields. copy() is shallow, so copies share the same sample lists and nested objects.
 */
data class EPRequest(
    @SerializedName("Topic")
    var topic: String? = null,
    @SerializedName("HashKey")
    var hashKey: String? = null,
    @SerializedName("Date")
    var date: String? = null,
    @SerializedName("TimeMs")
    var timeMs: Long? = null,
    @SerializedName("MistID")
    var mistID: String? = null,
    @SerializedName("SDKVersion")
    var sdkVersion: String? = null,
    @SerializedName("App")
    var app: String? = null,
    @SerializedName("AppVersion")
    var appVersion: String? = null,
    @SerializedName("SeqNum")
    var seqNum: Int? = null,
    @SerializedName("WebsocketNum")
    var websocketNum: Int? = null,
    @SerializedName("TotalReqs")
    var totalReqs: Int? = null,
    @SerializedName("TotalRsps")
    var totalRsps: Int? = null,
    @SerializedName("SiteID")
    var siteID: String? = null,
    @SerializedName("OrgId")
    var orgId: String? = null,
    @SerializedName("MapId")
    var mapId: String? = null,
    @SerializedName("Debug")
    var debug: Debug? = Debug(),
    @SerializedName("Device")
    var device: MobileDevice? = MobileDevice(),
    @SerializedName("LocationEstimates")
    var locationEstimates: LocationEstimates? = LocationEstimates(),
    @SerializedName("DrParams")
    var drParams: DRParams? = DRParams(),
    @SerializedName("MilliBars")
    var milliBars: Double? = null,
    @SerializedName("Gyroscope")
    var gyroscope: ArrayList<Gyroscope> = ArrayList(),
    @SerializedName("RawAcc")
    var rawAcc: ArrayList<Accelerometer> = ArrayList(),
    @SerializedName("MagneticField")
    var magneticField: ArrayList<Magnetometer> = ArrayList(),
    @SerializedName("Latency")
    var latency: Long? = 0,
    @SerializedName("CloudLatency")
    var cloudLatency: Long? = 0,
    @SerializedName("RspSeqNum")
    var rspSeqNum: Int? = 1,
    @SerializedName("RspWSNum")
    var rspWSNum: Int? = 1,
    @SerializedName("OutstReqs")
    var outstReqs: Int? = 1,
    @SerializedName("TimeOutReqs")
    var timeOutReqs: Int? = 1,
    @SerializedName("Beacon")
    var epBeacon: ArrayList<EPBeacon> = ArrayList(),
    @SerializedName("DateSent")
    var dateSent: String? = null,
    @SerializedName("isRetry")
    var isRetry: Boolean? = false
){
}
