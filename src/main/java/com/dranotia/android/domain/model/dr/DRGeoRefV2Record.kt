/*
 * Solves a map-to-UTM affine transform from three reference points, once, at construction.
 * transformMatrix stays null and the zone stays zero when the points are incomplete or a solve
 * gives null.
 */
package com.dranotia.android.domain.model.dr

import com.dranotia.android.GeoRefParamsv2
import com.dranotia.android.domain.usecase.logging.MistLogger

/**
 * A map's geo reference: the affine transform from map XY to UTM, solved from the three reference
 * points p1..p3 (map xy and lat/lon each), and the UTM zone of p1.
 */
class DRGeoRefV2Record(val mapId: String, params: GeoRefParamsv2) {
    var transformMatrix: Matrix? = null
    var utmZoneLetter: Char = 0.toChar()
    var utmZoneNumber: Int = 0

    init {
        val points = listOf(params.p1?.mistXy to params.p1?.latLon, params.p2?.mistXy to params.p2?.latLon, params.p3?.mistXy to params.p3?.latLon)
        // Each row is [x, y, 1], so solving gives a, b and t with east = a*x + b*y + t.
        val xy = points.map { doubleArrayOf(it.first?.x ?: Double.NaN, it.first?.y ?: Double.NaN, 1.0) }
        // The x of latLon is taken as latitude and its y as longitude.
        val utm = points.map { GeoPoint2D().apply { lat = it.second?.x ?: Double.NaN; lon = it.second?.y ?: Double.NaN; setUTMfromLatLon() } }
        if (xy.any { row -> row.any { it.isNaN() } } || utm.any { it.lat.isNaN() || it.lon.isNaN() }) {
            MistLogger.warn("GeoRefParamsv2 of map $mapId is incomplete")
        } else {
            val a = Matrix(xy.toTypedArray())
            val east = a.solve(Matrix(utm.map { doubleArrayOf(it.east) }.toTypedArray()))
            val north = a.solve(Matrix(utm.map { doubleArrayOf(it.north) }.toTypedArray()))
            if (east != null && north != null) {
                // A 2x3 matrix with the east row over the north row. For points (0,0), (1,0) and
                // (0,1) with eastings 100, 101 and 100, the east row is [1, 0, 100].
                transformMatrix = Matrix(arrayOf(east.transpose().data[0], north.transpose().data[0]))
                // The zone comes from p1 only.
                utmZoneLetter = utm[0].utmZoneLetter
                utmZoneNumber = utm[0].utmZoneNumber
            }
        }
    }
}
