/*
 * Holds a position on a map together with motion and location details set after construction.
 */
package com.dranotia.android

data class MistPoint(
    var x: Double = 0.0,
    var y: Double = 0.0
) {
    var hasMotion: Boolean = false
    var speed: Double = 0.0
    var latency: Long = 0
    var heading: Double = 0.0
    var lat: Double = 0.0
    var lon: Double = 0.0
    var map: MistMap? = null

    /**
     * Only x and y are constructor properties, so generated equals, hashCode and copy ignore every
     * other field. This prints the map's id rather than the whole map.
     */
    override fun toString(): String = "MistPoint(x=$x, y=$y, hasMotion=$hasMotion, speed=$speed, latency=$latency, heading=$heading, lat=$lat, lon=$lon, mapId=${map?.id})"
}
