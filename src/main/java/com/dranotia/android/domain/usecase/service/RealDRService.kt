/*
 * Blends location fixes with sensor-based dead-reckoning from `DrLib`. `updateDREstimateWith`
 * stores the latest fix position and derives a rotation and scale from the fix's transform.
 * `getDREstimatesWith` sends the request as JSON to `DrLib`. While connected, it reports the fix
 * offset by the returned displacement. While disconnected, it advances the stored position itself.
 * Results are turned into latitude, longitude and UTM when `geoRefCache` holds a record for the
 * map id. A change from connected to disconnected triggers `onDisconnect`, which feeds the stored
 * rotation and scale back into the estimation.
 */
package com.dranotia.android.domain.usecase.service

import com.google.gson.Gson
import com.dranotia.android.MistMap
import com.dranotia.android.domain.model.dr.DRGeoRefV2Record
import com.dranotia.android.domain.model.dr.DRMetaData
import com.dranotia.android.domain.model.dr.DRResponse
import com.dranotia.android.domain.model.dr.GeoPoint2D
import com.dranotia.android.domain.model.dr.GeoRefCache
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.domain.model.location.EPResponse
import com.dranotia.android.domain.usecase.dr.DREstimateData
import com.dranotia.android.domain.usecase.dr.DrLib
import com.dranotia.android.domain.usecase.logging.MistLogger
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class RealDRService(private val geoRefCache: GeoRefCache) : DRService {

    private var isConnected = false
    /**
     * Once set, this never returns to false, so every later `setConnection(false)` calls
     * `onDisconnect` again.
     */
    private var isPreviouslyConnected = false
    private var drEstimationData = DREstimationData()

    init {
        DrLib.initDR()
    }

    override fun setReady(value: Boolean) {
    }

    override fun isReady(): Boolean {
        // This is false until the first fix that has a non-empty map name.
        return drEstimationData.leMapId.isNotEmpty()
    }

    override fun getDRVersion(): String {
        return "DR.2024.05.30.02"
    }

    override fun setConnection(status: Boolean) {
        isConnected = status
        if (status) {
            isPreviouslyConnected = true
        } else {
            if (isPreviouslyConnected) {
                onDisconnect()
            } else {
                isPreviouslyConnected = false
            }
        }
    }

    override fun updateMaps(maps: List<MistMap>) {
        // An empty list is ignored, so the cache keeps its existing records.
        if (maps.isNotEmpty()) {
            geoRefCache.setGeoRefRecordsWith(maps)
        }
    }

    override fun updateDREstimateWith(response: EPResponse) {
        // A fix without a map name leaves all stored state untouched.
        if (response.MapName.isNullOrEmpty()) {
            return
        }

        val leX: Double = response.XFloat
        val leY: Double = response.YFloat

        var hasInvertibleTransform = false
        var svdHeading = 0.0
        var svdScale = 1.0

        response.Transform.let {
            // Only the linear part at indices 0, 1, 3 and 4 is read. If these four sum to zero,
            // heading stays 0 and scale stays 1.
            if (it.size > 0) {
                val xx = it[0]
                val xy = it[1]
                val yx = it[3]
                val yy = it[4]
                if (xx + xy + yx + yy != 0.0) {
                    hasInvertibleTransform = true

                    // compute rotation between scan and venue
                    // negative sign converts counterclockwise result to clockwise result
                    svdHeading = -atan2(xy, xx) * 180.0 / PI
                    // The result is wrapped into 0–360. For example, xx = 0 and xy = 1 gives atan2
                    // = 90°, negated to -90, which becomes 270.
                    if (svdHeading < 0.0) {
                        svdHeading = (svdHeading + 360.0) % 360.0
                    }

                    // The scale is the length of the first row. With xx = 1.2 and xy = 1.6 it is
                    // sqrt(4.0) = 2.0 and is kept, while 2.5 would reset to 1.0.
                    svdScale = xx * xx + xy * xy
                    // compute scale between scan and venue.  Do not divide, we have u, v unit vectors.
                    if (svdScale > 0) {
                        svdScale = sqrt(svdScale)
                    } else {
                        svdScale = 1.0
                    }
                    // SVD distortion check
                    if (svdScale < 0.5 || svdScale > 2.0) {
                        // distortion is outside allowed range
                        svdScale = 1.0 // reset to no scaling
                    }
                }
            } else {
                MistLogger.error("transform data not available for DR Update")
            }
        }

        // Overwriting `leX` and `leY` discards any position drift built up while disconnected, so
        // estimation restarts from the new fix.
        drEstimationData.leMapId = response.MapName!!
        drEstimationData.leX = leX
        drEstimationData.leY = leY
        drEstimationData.isSVDValid = hasInvertibleTransform
        drEstimationData.svdHeading = svdHeading
        drEstimationData.svdScale = svdScale
    }

    override fun getDREstimatesWith(request: EPRequest): DRResponse? {
        val metaData = DRMetaData()
        val requestJson = Gson().toJson(request)

        // While connected, the scale is forced back to 1, so an SVD scale set by `onDisconnect`
        // affects only disconnected estimates.
        if (isConnected){
            drEstimationData.drScale = 1.0
        }

        // The velocity saved from the previous estimate is fed back in, so each call depends on
        // the one before.
        val data = DREstimateData(requestJson, drEstimationData.drScale, -1.0, drEstimationData.leX, drEstimationData.leY, drEstimationData.vX, drEstimationData.vY)
        val estimates = DrLib.getDrEstimateWith(data)

        if (estimates == null) {
            MistLogger.error("Unable to get DrEstimate values")
            return null
        }

        // Slot 0 is the status. Only status 0 makes slots 1–6 (heading, speed, dX, dY, vX, vY) get
        // read.
        val drStatusCode = estimates[0].toInt()
        metaData.status = drStatusCode

        var heading = 0.0
        var speed = 0.0
        var dX = 0.0
        var dY = 0.0

        if (drStatusCode == 0) {
            metaData.isDRParamsPresent = true

            heading = norm360(estimates[1])
            speed = estimates[2]
            dX = estimates[3]
            dY = estimates[4]

            // save updated velocity vector
            drEstimationData.vX = estimates[5]
            drEstimationData.vY = estimates[6]
        } else {
            // On a non-zero status, heading, speed and displacement are reported as 0, and the
            // previous velocity is kept.
            metaData.isDRParamsPresent = false
            MistLogger.debug("Inconsistent sensor data (code: $drStatusCode)")
        }

        metaData.heading = heading
        drEstimationData.drHeading = heading
        metaData.vx = drEstimationData.vX
        metaData.vy = drEstimationData.vY
        metaData.speed = speed
        metaData.mapId = drEstimationData.leMapId

        // The stored fix is not moved here, so each connected call offsets from the last fix
        // rather than adding up.
        if (isConnected) {
            metaData.x = drEstimationData.leX - dX
            metaData.y = drEstimationData.leY + dY
        }

        // The position is integrated one step per call from the snapped heading and speed. For
        // example, a snapped heading of 0 and a snapped speed of 1.5 lower `leX` by 1.5 and leave
        // `leY` unchanged.
        if (!isConnected && drStatusCode == 0) {
            val snappedHeading = DRMetaData.snapHeading(heading)
            val snappedSpeed = DRMetaData.snapVelocity(speed)

            val rad = snappedHeading * PI / 180.0
            val delx = cos(rad) * snappedSpeed * 1.0
            val dely = sin(rad) * snappedSpeed * 1.0

            drEstimationData.leX -= delx
            drEstimationData.leY += dely
            metaData.x = drEstimationData.leX
            metaData.y = drEstimationData.leY
        } else if (!isConnected) {
            metaData.x = drEstimationData.leX
            metaData.y = drEstimationData.leY
        }

        val geoRefRecord: DRGeoRefV2Record? = geoRefCache.getGeoRefRecordBy(metaData.mapId)
        // Without a record for the map, latitude, longitude and UTM fields keep whatever
        // `DRMetaData` starts with.
        if (geoRefRecord == null) {
            MistLogger.verbose("getDrEstimates() - mapId (" + metaData.mapId + ") not found in GeoRefCache")
        } else {
            val point = GeoPoint2D(metaData.x, metaData.y)
            point.setUTMfromXY(geoRefRecord)
            metaData.lat = point.lat
            metaData.lon = point.lon
            metaData.easting = point.east
            metaData.northing = point.north
            metaData.zoneLetter = point.utmZoneLetter
            metaData.zoneNumber = point.utmZoneNumber
        }
        return DRResponse.createWith(metaData)
    }

    private fun onDisconnect() {
        MistLogger.verbose("DR onDisconnect - Websocket disconnected, try applying SVD correction to gyro heading")

        if (drEstimationData.isSVDValid == false) {
            MistLogger.verbose("DR onDisconnect - SVD is not valid, cannot apply SVD correction to gyro heading")
            return
        }

        // The stored rotation is negated and normalised before `DrLib` is given it. For example,
        // an `svdHeading` of 270 becomes -270, then 90.
        DrLib.adjustHeading(DRMetaData.snapHeading(norm360(-drEstimationData.svdHeading))) // adjust DR heading w/ SVD correction
        // This scale stays in effect for disconnected estimates until `getDREstimatesWith` runs
        // while connected.
        drEstimationData.drScale = drEstimationData.svdScale
    }

    /**
     * Only one turn is added or removed, so -30 becomes 330 and 370 becomes 10. Values below -360
     * or at 720 and above stay out of range.
     */
    private fun norm360(headingBeforeNorm: Double) = when {
        headingBeforeNorm < 0.0 -> {
            // normalize heading to [0.0:360.0] range
            headingBeforeNorm + 360.0
        }
        headingBeforeNorm >= 360.0 -> {
            headingBeforeNorm - 360.0
        }
        else -> headingBeforeNorm
    }

}
