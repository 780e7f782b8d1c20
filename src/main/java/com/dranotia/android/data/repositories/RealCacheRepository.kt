/*
 * Holds items in a ConcurrentLinkedQueue in insertion order; reads copy the queue into a new
 * ArrayList, and getAllAndClear copies it and then empties it.
 */
package com.dranotia.android.data.repositories

import java.util.concurrent.ConcurrentLinkedQueue

class RealCacheRepository <T> : CacheRepository<T> {
    private val dataCache = ConcurrentLinkedQueue<T>()

    override fun insert(data: T) {
        dataCache.add(data)
    }

    override fun getAll(): ArrayList<T> {
        return ArrayList(dataCache)
    }

    override fun getAllAndClear(): ArrayList<T> {
        val data = getAll()
        dataCache.clear()

        return data
    }

    override fun contains(data: T): Boolean {
        return dataCache.contains(data)
    }

    override fun delete() {
        dataCache.clear()
    }

    override fun remove(): T {
        // Takes the oldest item; on an empty queue this throws NoSuchElementException rather than
        // returning null.
        return dataCache.remove()
    }

    override fun size(): Int {
        return dataCache.size
    }
}
