/*
 * Holds one point in three coordinate forms at once: local x/y, latitude/longitude in degrees, and
 * UTM easting, northing, zone number and letter. setUTMfromXY pushes x/y through a record's
 * transform matrix to get UTM, then inverts the projection to fill lat/lon. setUTMfromLatLon goes
 * the other way, projecting lat/lon to UTM and leaving x/y untouched. The fields are plain mutable
 * properties, so each method reads whatever is stored when it is called: set x/y or lat/lon before
 * calling the matching method.
 */
package com.dranotia.android.domain.model.dr

import com.dranotia.android.domain.usecase.logging.MistLogger
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

class GeoPoint2D {
    var x = 0.0
    var y = 0.0

    var lat = 0.0
    var lon = 0.0

    var north = 0.0
    var east = 0.0

    /**
     * Holds the NUL character until one of the UTM methods runs.
     */
    var utmZoneLetter: Char = 0.toChar()
    var utmZoneNumber: Int = 0

    /**
     * Sets only the local coordinates; call setUTMfromXY afterwards to fill the UTM and lat/lon
     * fields.
     */
    constructor(x: Double, y: Double) {
        this.x = x
        this.y = y
    }

    constructor()

    override fun toString(): String {
        return "PointGeoRefV2 [x=$x, y=$y, lat=$lat, lon=$lon, north=$north, east=$east, utmZoneLetter=$utmZoneLetter, utmZoneNumber=$utmZoneNumber]"
    }

    /**
     * Needs geoRec.transformMatrix; when it is null the error is logged and every field keeps its
     * old value.
     */
    fun setUTMfromXY(geoRec: DRGeoRefV2Record) {
        val xyMatrix: Matrix?
        val utmMatrix: Matrix?
        val transMatrix = geoRec.transformMatrix
        if(transMatrix == null) {
            MistLogger.error("setUTMfromXY: the transformation matrix is null, cannot convert XY to UTM")
            return
        }

        // Homogeneous column (x, y, 1), so the transform can apply a translation as well as a
        // linear map.
        xyMatrix = Matrix(arrayOf(
            doubleArrayOf(this.x),
            doubleArrayOf(this.y),
            doubleArrayOf(1.0)
        ))
        utmMatrix = transMatrix.mul(xyMatrix)
        // A null product or a missing entry yields 0.0, and the inverse projection below still
        // runs on it.
        this.east = utmMatrix?.data?.get(0)?.get(0) ?: 0.0
        this.north = utmMatrix?.data?.get(1)?.get(0) ?: 0.0
        this.utmZoneLetter = geoRec.utmZoneLetter
        this.utmZoneNumber = geoRec.utmZoneNumber

        val zone = this.utmZoneNumber
        // southern hemisphere northings carry a false northing of 10,000,000 m
        val ln = if (this.utmZoneLetter <= 'M') this.north - 10000000 else this.north
        val le = this.east

        // footpoint latitude estimate and ellipsoid terms
        val fp: Double = ln / 6366197.724 / 0.9996
        val cosSq: Double = cos(fp).pow(2.0)
        val c1: Double = 1 + 0.006739496742 * cosSq
        val q1: Double = sin(fp) * 0.006739496742 * cos(fp)
        val n1: Double = 6397033.7875500005 / sqrt(c1)
        val d: Double = (le - 500000) / n1
        val e20: Double = d.pow(2.0) * 0.006739496742 / 2 * cosSq
        val eps: Double = d * (1 - e20 / 3)
        val sinhEps: Double = (exp(eps) - exp(-eps)) / 2

        // meridional arc terms
        val sin2Lat: Double = sin(2 * ln / 6366197.724 / 0.9996)
        val j2: Double = fp + sin2Lat / 2
        val a2: Double = sin2Lat * cosSq
        val j4: Double = 3 * j2 + a2
        val j6: Double = 5 * j4 / 4 + a2 * cosSq
        val alpha = 0.0050546225565
        val beta: Double = alpha.pow(2.0) * 5 / 3
        val gamma: Double = alpha.pow(3.0) * 35 / 27
        val bm: Double = fp - j2 * alpha + beta * j4 / 4 - gamma * j6 / 3

        val nab: Double = (ln - bm * 6397033.7875500005) / n1 * (1 - e20) + fp
        // delta is the longitude offset from the zone's central meridian in radians, as the lon
        // formula below shows; tau feeds the latitude.
        val delta: Double = atan(sinhEps / cos(nab))
        val tau: Double = atan(tan(nab) * cos(delta))
        val t1: Double = c1 - q1 * (tau - fp) * 3 / 2

        // rounded to 7 decimal places
        val eastLat: Double = Math.round(((tau - fp) * t1 + fp) * 180 / Math.PI * 10000000) / 10000000.0
        // zone * 6 - 183 is the zone's central meridian in degrees, e.g. zone 31 gives 3, so delta
        // 0 yields lon 3.0.
        val eastLon: Double = Math.round((delta * 180 / Math.PI + zone * 6 - 183) * 10000000) / 10000000.0
        this.lon = eastLon
        this.lat = eastLat

    }

    /**
     * Reads lat and lon in degrees and overwrites north, east and both zone fields; x and y are
     * not changed.
     */
    fun setUTMfromLatLon() {

        val lat = this.lat
        val lon = this.lon
        // Get UTM zone
        val utmZoneNumber = Math.floor(31.0 + lon / 6).toInt()
        var utmZoneLetterCode: Int
        if( lat < -72) {
            utmZoneLetterCode = 'C'.code
        } else if(lat < -64){
            utmZoneLetterCode = 'D'.code
        } else if(lat < -56){
            utmZoneLetterCode = 'E'.code
        }  else if(lat < -48){
            utmZoneLetterCode = 'F'.code
        } else if(lat < -40){
            utmZoneLetterCode = 'G'.code
        } else if(lat < -32){
            utmZoneLetterCode = 'H'.code
        }  else if(lat < -24){
            utmZoneLetterCode = 'J'.code
        } else if(lat < -16){
            utmZoneLetterCode = 'K'.code
        } else if(lat < -8){
            utmZoneLetterCode = 'L'.code
        }  else if(lat < 0){
            utmZoneLetterCode = 'M'.code
        } else if(lat < 8){
            utmZoneLetterCode = 'N'.code
        } else if(lat < 16){
            utmZoneLetterCode = 'P'.code
        }  else if(lat < 24){
            utmZoneLetterCode = 'Q'.code
        } else if(lat < 32){
            utmZoneLetterCode = 'R'.code
        } else if(lat < 40){
            utmZoneLetterCode = 'S'.code
        }  else if(lat < 48){
            utmZoneLetterCode = 'T'.code
        } else if(lat < 56){
            utmZoneLetterCode = 'U'.code
        } else if(lat < 64){
            utmZoneLetterCode = 'V'.code
        }  else if(lat < 72){
            utmZoneLetterCode = 'W'.code
        } else {
            utmZoneLetterCode = 'X'.code
        }

        val s = lat * Math.PI / 180
        // longitude relative to the zone's central meridian
        val lPrime = lon * Math.PI / 180 - (utmZoneNumber * 6 - 183) * Math.PI / 180
        val cosSq: Double = cos(s).pow(2.0)
        // Equals atanh(cos(s) * sin(lPrime)); for lPrime 0 it is 0, which gives an easting of
        // exactly 500000.00.
        val lnHalf: Double = ln((1 + cos(s) * sin(lPrime)) / (1 - cos(s) * sin(lPrime))) * 0.5

        // easting, rounded to centimetres
        val ePrimeSq: Double = 0.0820944379.pow(2.0)
        val x: Double = lnHalf * 0.9996 * 6399593.62 / (1 + ePrimeSq * cosSq).pow(0.5)
        val c: Double = ePrimeSq / 2 * lnHalf.pow(2.0) * cosSq
        val easting: Double = Math.round((x * (c / 3 + 1) + 500000) * 100) * 0.01

        // Latitude-dependent term that the meridional arc length bm is added to below.
        val northing: Double = (atan(tan(s) / cos(lPrime)) - s) * 0.9996 * 6399593.625 /
                sqrt(1 + 0.006739496742 * cosSq) * (1 + lnHalf.pow(2.0) * 0.003369748371 * cosSq)

        // meridional arc length
        val sin2s: Double = sin(2 * lat * Math.PI / 180)
        val j2: Double = s + sin2s / 2
        val a2: Double = sin2s * cosSq
        val j4: Double = 3 * j2 + a2
        val j6: Double = 5 * j4 / 4 + a2 * cosSq
        val bm: Double = s - j2 * 0.005054622556 + j4 * 4.258201531e-05 / 4 - j6 * 1.674057895e-07 / 3

        //Calculate the northing of the UTM point, adding the false northing south of the equator
        val northing1: Double = northing + bm * 6397033.7875500005
        // Letters up to 'M' mean lat below 0; the sum is then rounded to centimetres, e.g.
        // 1234.567 becomes 1234.57.
        val north = Math.round((if (utmZoneLetterCode <= 'M'.code) northing1 + 10000000 else northing1) * 100) * 0.01

        //Calculate the UTM zone letter
        val utmZoneLetter: Char = utmZoneLetterCode.toChar()

        //make old fields have new values
        this.north = north
        this.east = easting
        this.utmZoneNumber = utmZoneNumber
        this.utmZoneLetter = utmZoneLetter
    }
}
