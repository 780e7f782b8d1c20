package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.data.model.request.SiteSearchRequest
import com.dranotia.android.data.repositories.BLECacheRepository
import com.dranotia.android.domain.model.GenericBeacon

/**
 * The defaults give an immediate start that runs until stop().
 */
interface BLEService {
    /**
     * Starts the scanning
     *
     * @param withDelayInMinutes Defines delay before start of the scanning
     * @param forDurationInMinutes Defines duration of the scanning
     */
    fun start(
        client: Client,
        withDelayInMinutes : Long = 0,
        forDurationInMinutes : Long = Long.MAX_VALUE
    )

    /**
     * Stops scanning
     */
    fun stop()
    /**
     * Tells the caller whether scanning may be scheduled again.
     */
    fun canReschedule(): Boolean
    fun setBeaconCacheRepository(remoteBeaconCacheRepository: BLECacheRepository)
    fun getAllBeaconsForEPRequest(): ArrayList<GenericBeacon>
    fun getSiteSearchRequest(): SiteSearchRequest?
    /**
     * Measured from the most recent beacon belonging to the organisation.
     */
    fun secondsSinceLastOrgBeacon(): Long
    fun isOrgBeaconAvailable(): Boolean
}
