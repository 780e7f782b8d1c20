/*
 * Holds one magnetometer sample as three axis values and a time. Gson reads and writes each field
 * under a capitalized JSON key such as "X" or "Time".
 */
package com.dranotia.android.domain.model.sensor

import com.google.gson.annotations.SerializedName

data class Magnetometer(
    @field:SerializedName("X")
    var x: Double,
    @field:SerializedName("Y")
    var y: Double,
    @field:SerializedName("Z")
    var z: Double,
    @field:SerializedName("Time")
    var time: Double
) {
    override fun toString(): String {
        return "Magnetometer(x=$x, y=$y, z=$z, zztime=$time)"
    }
}
