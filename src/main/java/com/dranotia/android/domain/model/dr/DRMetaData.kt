/*
 * Mutable result of one dead-reckoning step; status starts at -1 and mapId starts empty until they
 * are set.
 */
package com.dranotia.android.domain.model.dr

import kotlin.math.roundToInt

/**
 * What one dead-reckoning step gives: status, motion, position and its geo reference.
 */
class DRMetaData {
    var status: Int = -1
    var isDRParamsPresent: Boolean = false
    var heading = 0.0
    var vx = 0.0
    var vy = 0.0
    var speed = 0.0
    var x = 0.0
    var y = 0.0
    var lat = 0.0
    var lon = 0.0
    var easting = 0.0
    var northing = 0.0
    var mapId: String = ""
    var zoneLetter: Char = 0.toChar()
    var zoneNumber: Int = 0

    companion object {
        /**
         * snapHeading: 100 divides to 2.22, which rounds to 2 and gives 90; 350 rounds to 360 and
         * wraps to 0; -30 gives -45, then 315.
         */
        private const val SNAP_ANGLE = 45.0
        /**
         * snapVelocity: 0.2 gives 0, 1.2 stays as it is, and 2.5 is cut to 2.0.
         */
        private const val MIN_WALKING_SPEED = 0.3
        private const val MAX_WALKING_SPEED = 2.0

        /** The nearest of the eight compass directions, in [0, 360). */
        fun snapHeading(heading: Double): Double = ((heading / SNAP_ANGLE).roundToInt() * SNAP_ANGLE).mod(360.0)

        /** No motion below walking speed, and no more than a fast walk. */
        fun snapVelocity(speed: Double): Double = if (speed < MIN_WALKING_SPEED) 0.0 else speed.coerceAtMost(MAX_WALKING_SPEED)
    }
}
