/*
 * Declares a generic cache of items with single removal, draining, membership checks and size.
 */
package com.dranotia.android.data.repositories

interface CacheRepository<T> {
    fun insert (data: T)
    fun getAll (): ArrayList<T>
    fun remove (): T
    fun getAllAndClear (): ArrayList<T>
    fun contains (data: T): Boolean
    fun size(): Int
    fun delete()
}
