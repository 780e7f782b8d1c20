/*
 * Keeps beacons in a ConcurrentHashMap keyed by each beacon's getId() value, so a later insert
 * with the same id replaces the earlier one. Reads return new ArrayList copies of the stored
 * values, and getAllAndClear returns a capped batch and empties the map.
 */
package com.dranotia.android.data.repositories

import com.dranotia.android.domain.model.GenericBeacon

import java.util.concurrent.ConcurrentHashMap

class RealBLECacheRepository: BLECacheRepository {

    private val genericBeaconDataCache = ConcurrentHashMap<String, GenericBeacon>()

    override fun insert(genericBeacon: GenericBeacon) {
        genericBeaconDataCache[genericBeacon.getId()] = genericBeacon
    }

    override fun insert(genericBeacons: ArrayList<GenericBeacon>) {
        for (genericBeacon in genericBeacons) {
            genericBeaconDataCache[genericBeacon.getId()] = genericBeacon
        }
    }

    override fun get(key: String): GenericBeacon? {
        return genericBeaconDataCache[key]
    }

    override fun getAll(): ArrayList<GenericBeacon> {
        return ArrayList(genericBeaconDataCache.values)
    }

    override fun getAllAndClear(): ArrayList<GenericBeacon> {
        val genericBeaconList = getAll()

        // At most 100 beacons are returned; the whole cache is cleared regardless
        val refinedList = if (genericBeaconList.size > 100) {
             genericBeaconList.take(100) as ArrayList<GenericBeacon>
        } else genericBeaconList

        genericBeaconDataCache.clear()
        return refinedList
    }

    override fun contains(genericBeacon: GenericBeacon): Boolean {
        // On this map, contains tests values, not keys, so it checks whether an equal beacon is
        // stored under any id.
        return genericBeaconDataCache.contains(genericBeacon)
    }

    override fun update(key: String, genericBeacon: GenericBeacon) {
        // The beacon is stored under the given key, which need not match the beacon's own getId().
        genericBeaconDataCache[key] = genericBeacon
    }

    override fun delete() {
        genericBeaconDataCache.clear()
    }
}
