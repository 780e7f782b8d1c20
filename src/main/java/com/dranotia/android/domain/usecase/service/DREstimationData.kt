package com.dranotia.android.domain.usecase.service

/**
 * All fields are mutable and default to zero, empty or false, so a fresh instance means no
 * estimate yet.
 */
internal data class DREstimationData(
    // Represents location estimation from Server
    var leMapId: String = "",
    var leX: Double = 0.0,
    var leY: Double = 0.0,
    // Represents dr scale estimation
    var drScale: Double = 0.0,
    // Represents svd data from server
    var isSVDValid: Boolean = false,
    var svdScale: Double = 0.0,
    var svdHeading: Double = 0.0,
    // Represents accumulated heading in DR mode
    var drHeading: Double = 0.0,
    // Represents velocity of dead reckoning
    var vX: Double = 0.0,
    var vY: Double = 0.0
)
