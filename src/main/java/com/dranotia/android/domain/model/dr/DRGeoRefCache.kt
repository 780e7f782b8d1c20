/*
 * A single process-wide instance, backed by a ConcurrentHashMap, maps each map id to its solved
 * geo reference; records are built as maps arrive and are looked up by id.
 */
package com.dranotia.android.domain.model.dr

import com.dranotia.android.MistMap

/**
 * The geo references of every map received so far, by map id; maps arrive per site, so records
 * accumulate.
 */
class DRGeoRefCache private constructor() : GeoRefCache {
    private val records = java.util.concurrent.ConcurrentHashMap<String, DRGeoRefV2Record>()

    override fun setGeoRefRecordsWith(maps: List<MistMap>) {
        maps.forEach { map ->
            val id = map.id
            val params = map.geoRefParamsv2
            // Skips maps with no id or params, and maps whose params are marked inactive; a null
            // active flag counts as active. A repeated id replaces its record.
            if (id != null && params != null && params.active != false) records[id] = DRGeoRefV2Record(id, params)
        }
    }

    override fun getGeoRefRecordBy(mapId: String): DRGeoRefV2Record? = records[mapId]

    companion object {
        private val instance = DRGeoRefCache()
        fun getInstance(): DRGeoRefCache? = instance
    }
}
