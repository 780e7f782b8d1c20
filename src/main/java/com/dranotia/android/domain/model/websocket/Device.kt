/*
 * Describes one device as it arrives over the websocket, with Gson mapping snake_case keys such as
 * "map_id" onto camelCase properties. Each scalar is nullable and defaults to null. The minors and
 * beamDisabled lists default to empty. toBeacon reads only type, uuid, major and minors.
 */
package com.dranotia.android.domain.model.websocket

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so the class also gets a no-argument constructor on the JVM.
 */
class Device (
    @field:SerializedName("id")
    var id: String? = null,
    @field:SerializedName("type")
    var type: String? = null,
    @field:SerializedName("orientation")
    var orientation: Int? = null,
    @field:SerializedName("uuid")
    var uuid: String? = null,
    @field:SerializedName("x")
    var x: Double? = null,
    @field:SerializedName("y")
    var y: Double? = null,
    @field:SerializedName("map_id")
    var mapId: String? = null,
    @field:SerializedName("ant_type")
    var antType: String? = null,
    @field:SerializedName("power")
    var power: Int? = null,
    @field:SerializedName("height")
    var height: Double? = null,
    @field:SerializedName("major")
    var major: Int? = null,
    @field:SerializedName("minors")
    var minors: ArrayList<Int> = ArrayList(),
    @field:SerializedName("beam_disabled")
    var beamDisabled: ArrayList<String> = ArrayList(),
    @field:SerializedName("ibeacon_uuid")
    var ibeaconUuid: String? = null,
    @field:SerializedName("eddystone_namespace")
    var eddystoneNamespace: String? = null,
    @field:SerializedName("eddystone_instance")
    var eddystoneInstance: String? = null,
    @field:SerializedName("eddystone_url")
    var eddystoneUrl: String? = null
)
