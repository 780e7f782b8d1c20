/*
 * Contract for fetching sites, maps, devices, virtual beacons and one's own record, and renaming
 * it; every method returns Unit.
 */
package com.dranotia.android.domain.usecase.websocket

import com.dranotia.android.data.model.request.SiteSearchRequest
import com.dranotia.android.domain.model.websocket.Site

interface EPRestService {
    fun getSites(siteSearchRequest: SiteSearchRequest)

    fun getMaps(sites: List<Site>)

    fun getVirtualBeacons(mapId: String)

    fun getSelf()

    fun updateSelf(name: String)

    fun getDevices(sites: List<Site>)
}
