/*
 * Collects nearby beacons whose namespace matches the client's organisation namespace during a
 * scan window that can be delayed and time-limited. `start` records the client, stops any running
 * scan, then starts scanning either at once or from a `Timer` after the delay; a second `Timer`
 * calls `stop` once the duration ends. This class is the scanner's listener, so each result
 * arrives in `onBLEScanResult`. Beacons found in the remote cache get their uuid, major and minor
 * copied into the local cache; unknown ones go into the local cache and a pending
 * `SiteSearchRequest`. Callers drain both through `getAllBeaconsForEPRequest` and
 * `getSiteSearchRequest`, which clear what they return.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.data.model.request.SiteSearchRequest
import com.dranotia.android.data.repositories.BLECacheRepository
import com.dranotia.android.domain.model.GenericBeacon
import com.dranotia.android.domain.usecase.ble.BLEListener
import com.dranotia.android.domain.usecase.ble.BLEScanner
import com.dranotia.android.domain.usecase.ble.RealBLEScanner
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.Utility
import java.util.Timer
import java.util.TimerTask

internal class RealBLEService(val config: MistConfiguration, private val localBeaconCacheRepository: BLECacheRepository) : BLEService, BLEListener {
    private var beaconScanner: BLEScanner? = null
    private var rescheduleTimeStamp = 0L
    private var orgNameSpace: String? = null
    lateinit var client: Client
    private var siteSearchRequest: SiteSearchRequest? = null
    private var remoteBeaconCacheRepository: BLECacheRepository? = null
    private var lastOrgBeaconHeardTimeStamp = System.currentTimeMillis()
    private var bleServiceIsResting = true
    private var delayTimer: Timer? = null
    private var durationTimer: Timer? = null

    override fun start(client: Client, withDelayInMinutes: Long, forDurationInMinutes: Long) {
        this.client = client
        // An unlimited duration leaves the reschedule time unchanged. Otherwise, with a delay of 2
        // and a duration of 10, the time becomes now + 12 * 60 * 1000, which is now + 720000 ms.
        if (forDurationInMinutes < Long.MAX_VALUE) {
            rescheduleTimeStamp = System.currentTimeMillis() + (withDelayInMinutes + forDurationInMinutes) * 60 * 1000
        }
        // Restarting cancels the old scanner and both timers first, so a new window never runs
        // beside an old one.
        if (beaconScanner?.isScanning() == true) {
            stop()
        }
        if (withDelayInMinutes > 0) {
            bleServiceIsResting = true
            // A cancelled `Timer` cannot be reused, so it is cancelled and replaced, leaving only
            // the newest delayed start pending.
            delayTimer?.cancel()
            delayTimer = Timer()
            delayTimer?.schedule(object : TimerTask() {
                override fun run() {
                    scheduleBeaconScanning(forDurationInMinutes)
                }
            }, withDelayInMinutes * 60 * 1000)
        } else {
            scheduleBeaconScanning(forDurationInMinutes)
        }
    }

    /**
     * Needs `client` to be set by `start` before it runs. It may run on the delay `Timer`'s thread
     * rather than the caller's.
     */
    private fun scheduleBeaconScanning(forDurationInMinutes: Long) {
        orgNameSpace = client.orgId?.let { with(Utility) { it.getOrgNamespace() } }.toString()
        // A new scanner is built for every window, with this service as its listener.
        beaconScanner = RealBLEScanner(config, this)
        beaconScanner?.startScan()
        bleServiceIsResting = false
        // Drops any stop still pending from an earlier window, so only this window's duration
        // applies.
        durationTimer?.cancel()
        if (forDurationInMinutes < Long.MAX_VALUE) {
            durationTimer = Timer()
            durationTimer?.schedule(object : TimerTask() {
                override fun run() {
                    stop()
                }
            }, forDurationInMinutes * 60 * 1000)
        }
    }

    override fun getAllBeaconsForEPRequest(): ArrayList<GenericBeacon> {
        return localBeaconCacheRepository.getAllAndClear()
    }

    /**
     * The request is cloned and then cleared, so each batch of unknown beacons is handed out once.
     * It returns null when none have been seen since the last call.
     */
    override fun getSiteSearchRequest(): SiteSearchRequest? {
        val request = siteSearchRequest?.clone()
        siteSearchRequest = null
        return request
    }

    override fun setBeaconCacheRepository(remoteBeaconCacheRepository: BLECacheRepository) {
        this.remoteBeaconCacheRepository = remoteBeaconCacheRepository
    }

    override fun isOrgBeaconAvailable(): Boolean {
        return localBeaconCacheRepository.getAll().size > 0
    }

    /**
     * Integer division truncates, so 2500 ms gives 2. The count starts from construction until the
     * first org beacon is heard.
     */
    override fun secondsSinceLastOrgBeacon(): Long {
        return (System.currentTimeMillis() - lastOrgBeaconHeardTimeStamp)/1000
    }

    /**
     * This stays true from construction onward if `start` has only been called with an unlimited
     * duration, because the timestamp is still 0.
     */
    override fun canReschedule(): Boolean {
        return System.currentTimeMillis() > rescheduleTimeStamp
    }

    override fun stop() {
        delayTimer?.cancel()
        durationTimer?.cancel()
        beaconScanner?.stopScan()
    }

    /**
     * The namespace is compared without regard to case, and the cache key is "namespace.instance".
     */
    override fun onBLEScanResult(data: GenericBeacon?) {
        if (data != null && data.namespace.equals(orgNameSpace, ignoreCase = true)) {
            val org_uid = "${data.namespace}.${data.instance}"
            // Check remote cached beacons
            val localBeaconCacheRepoObject = remoteBeaconCacheRepository?.get(org_uid)
            if (localBeaconCacheRepoObject != null) {
                // It's a org beacon we have heard before
                val beaconsFromScan = localBeaconCacheRepository.get(org_uid)
                // This beacon was already seen in the current local batch, so its new RSSI samples
                // are appended and its identifiers are refreshed from the remote record.
                if (beaconsFromScan != null) {
                    val rssis = data.rssis
                    if (rssis != null) {
                        beaconsFromScan.rssis.addAll(rssis)
                        beaconsFromScan.uuid = localBeaconCacheRepoObject.uuid
                        beaconsFromScan.major = localBeaconCacheRepoObject.major
                        beaconsFromScan.minor = localBeaconCacheRepoObject.minor
                        localBeaconCacheRepository.update(org_uid, beaconsFromScan)
                    }
                    // This is updated even when the scan carried no RSSI list.
                    lastOrgBeaconHeardTimeStamp = System.currentTimeMillis()

                } else {
                    // This is the first local sighting of a beacon the remote cache knows, so its
                    // identifiers are filled in before insertion.
                    data.uuid = localBeaconCacheRepoObject.uuid
                    data.major = localBeaconCacheRepoObject.major
                    data.minor = localBeaconCacheRepoObject.minor
                    data.let {
                        localBeaconCacheRepository.insert(it)
                        lastOrgBeaconHeardTimeStamp = System.currentTimeMillis()
                    }
                }
            } else {
                // Since we are discovering this Beacon locally (no cache repo) it must be the first time (without search) we are seeing it. Add it to map and search for it remotely
                data.let {
                    localBeaconCacheRepository.insert(it)
                    lastOrgBeaconHeardTimeStamp = System.currentTimeMillis()
                }
                // The pending request is reused, so every unknown beacon seen before the next
                // `getSiteSearchRequest` call is passed to the same object.
                if (siteSearchRequest != null) {
                    siteSearchRequest?.setEddystoneUids(data.namespace!!, data.instance!!)
                } else {
                    siteSearchRequest = SiteSearchRequest()
                    siteSearchRequest?.setEddystoneUids(data.namespace!!, data.instance!!)
                }
            }
        }
    }
}
