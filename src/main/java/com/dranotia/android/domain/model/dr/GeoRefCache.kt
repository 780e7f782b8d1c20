/*
 * Holds geo-reference records built from maps; lookup by map id may return null.
 */
package com.dranotia.android.domain.model.dr

import com.dranotia.android.MistMap

interface GeoRefCache {
    fun setGeoRefRecordsWith(maps: List<MistMap>)

    fun getGeoRefRecordBy(mapId: String): DRGeoRefV2Record?
}
