/*
 * Stateful, process-wide dead reckoning: each call parses one request's samples, counts steps and
 * picks a heading, and carries its step and heading state into the next call. initDR clears that
 * state, and adjustHeading re-aims later sensor headings at a given value.
 */
package com.dranotia.android.domain.usecase.dr

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Dead reckoning from the phone's sensors: steps from the accelerometer's peaks, heading from the
 * magnetometer tilted by gravity (else from the gyroscope's turn rate), a step length times the
 * scale. Each estimate is [status, heading, speed, dX, dY, vX, vY], status 0 when valid and 1 when
 * the request holds no accelerometer samples; dX/dY is the move since the last request, taken from
 * the anchored position as x - dX, y + dY.
 */
object DrLib {
    private const val STEP_LENGTH_M = 0.7
    private const val STEP_THRESHOLD = 11.3 // m/s², gravity plus a walking step's peak
    private const val MIN_STEP_INTERVAL_NS = 300_000_000.0
    private const val NS_PER_S = 1_000_000_000.0

    /**
     * Shared by all calls until initDR; aboveThreshold and lastStepTime let a step that spans two
     * requests count once.
     */
    private var headingOffset = 0.0
    private var gyroHeading = 0.0
    private var lastHeading = 0.0
    private var aboveThreshold = false
    private var lastStepTime = 0.0

    fun initDR() {
        headingOffset = 0.0
        gyroHeading = 0.0
        lastHeading = 0.0
        aboveThreshold = false
        lastStepTime = 0.0
    }

    /** Turns the heading so that the sensors' current heading reads as the given one. */
    fun adjustHeading(heading: Double) {
        // If the last heading was 80 and 90 is given, the offset grows by 10, so a later raw
        // sensor reading of 80 comes out as 90.
        headingOffset += heading - lastHeading
        lastHeading = heading
    }

    fun getDrEstimateWith(data: DREstimateData): DoubleArray? {
        val request = try { JSONObject(data.requestJson) } catch (e: Exception) { return null }
        val acc = samples(request.optJSONArray("RawAcc"))
        if (acc.isEmpty()) return doubleArrayOf(1.0, lastHeading, 0.0, 0.0, 0.0, data.vX, data.vY)
        // A given heading of 0 or more is used as it is, without the offset; otherwise the sensor
        // heading plus the offset is wrapped into [0, 360).
        val heading = if (data.heading >= 0) data.heading else norm360(sensorHeading(acc, samples(request.optJSONArray("MagneticField")), samples(request.optJSONArray("Gyroscope"))) + headingOffset)
        lastHeading = heading
        var steps = 0
        for (s in acc) {
            val magnitude = sqrt(s[0] * s[0] + s[1] * s[1] + s[2] * s[2])
            // A step is a rising crossing of the threshold at least 0.3 s after the previous step;
            // a NaN magnitude from a missing field never counts.
            if (magnitude > STEP_THRESHOLD && !aboveThreshold && s[3] - lastStepTime >= MIN_STEP_INTERVAL_NS) {
                steps++
                lastStepTime = s[3]
            }
            aboveThreshold = magnitude > STEP_THRESHOLD
        }
        // At least one second, so a single sample divides by 1. Three steps over 2.5 s at scale 1
        // give 2.1 m and 0.84 m/s.
        val seconds = ((acc.last()[3] - acc.first()[3]) / NS_PER_S).coerceAtLeast(1.0)
        val distance = steps * STEP_LENGTH_M * (if (data.scale > 0) data.scale else 1.0)
        val speed = distance / seconds
        val rad = heading * PI / 180.0
        // A heading of 0 puts the whole move in dX, and 90 puts it in dY.
        return doubleArrayOf(0.0, heading, speed, cos(rad) * distance, sin(rad) * distance, cos(rad) * speed, sin(rad) * speed)
    }

    /** Magnetic heading with gravity from the mean acceleration; without a magnetometer, the gyroscope's z turn integrated. */
    private fun sensorHeading(acc: List<DoubleArray>, mag: List<DoubleArray>, gyro: List<DoubleArray>): Double {
        if (mag.isNotEmpty()) {
            val g = mean(acc)
            val m = mean(mag)
            // East is the field crossed with gravity and north is gravity crossed with east; the
            // result is the heading of the device's y axis, in (-180, 180].
            val east = cross(m, g)
            val north = cross(g, east)
            val eastNorm = sqrt(dot(east, east))
            val northNorm = sqrt(dot(north, north))
            // Zero lengths, as when the field runs parallel to gravity, fall back to the
            // gyroscope. A valid result also resets gyroHeading, so integration continues from it.
            if (eastNorm > 0 && northNorm > 0) {
                gyroHeading = atan2(east[1] / eastNorm, north[1] / northNorm) * 180.0 / PI
                return gyroHeading
            }
        }
        // Subtracted because a positive z rate turns counter-clockwise while heading grows
        // clockwise; 0.5 rad/s for 0.1 s takes off about 2.86.
        for (i in 1 until gyro.size) gyroHeading -= gyro[i][2] * (gyro[i][3] - gyro[i - 1][3]) / NS_PER_S * 180.0 / PI
        return gyroHeading
    }

    private fun samples(array: JSONArray?): List<DoubleArray> = (0 until (array?.length() ?: 0)).map {
        val o = array!!.getJSONObject(it)
        // optDouble gives NaN for a missing field; Time is in nanoseconds.
        doubleArrayOf(o.optDouble("X"), o.optDouble("Y"), o.optDouble("Z"), o.optDouble("Time"))
    }

    private fun mean(s: List<DoubleArray>) = DoubleArray(3) { i -> s.sumOf { it[i] } / s.size }
    private fun cross(a: DoubleArray, b: DoubleArray) = doubleArrayOf(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0])
    private fun dot(a: DoubleArray, b: DoubleArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]
    private fun norm360(h: Double) = h.mod(360.0)
}
