package com.dranotia.android.domain.usecase.dr

/**
 * Input of one dead-reckoning step: the location request as JSON (its RawAcc, Gyroscope and
 * MagneticField samples), the step scale, a heading in degrees (negative when none is given, so
 * the sensors decide), and the last anchored position and velocity.
 */
class DREstimateData(
    val requestJson: String,
    val scale: Double,
    val heading: Double,
    val x: Double,
    val y: Double,
    val vX: Double,
    val vY: Double
)
