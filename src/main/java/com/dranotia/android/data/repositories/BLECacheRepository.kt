/*
 * Declares a store of GenericBeacon objects addressed by string keys, with single and bulk insert,
 * lookup, update by key, snapshot reads and a read that drains the store.
 */
package com.dranotia.android.data.repositories

import com.dranotia.android.domain.model.GenericBeacon

interface BLECacheRepository {
    fun insert(genericBeacon: GenericBeacon)
    fun insert(genericBeacons: ArrayList<GenericBeacon>)
    fun get(key: String): GenericBeacon?
    fun getAll(): ArrayList<GenericBeacon>
    fun getAllAndClear(): ArrayList<GenericBeacon>
    fun contains(genericBeacon: GenericBeacon): Boolean
    fun update(key: String, genericBeacon: GenericBeacon)
    fun delete()
}
