/*
 * Holds the shared state that services publish and observers collect. The StateFlows keep only
 * their latest list, response, count or flag, starting empty, null or false. The two notification
 * flows are SharedFlows that queue events rather than replace them.
 */
package com.dranotia.android.domain.usecase.websocket

import com.dranotia.android.Client
import com.dranotia.android.MistMap
import com.dranotia.android.domain.model.dr.DRResponse
import com.dranotia.android.domain.model.location.EPResponse
import com.dranotia.android.domain.model.location.VBeaconNotification
import com.dranotia.android.domain.model.location.ZoneNotification
import com.dranotia.android.domain.model.websocket.Device
import com.dranotia.android.domain.model.websocket.Site
import com.dranotia.android.domain.model.websocket.VirtualBeacon
import com.dranotia.android.domain.model.websocket.WSConnection
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class EPDataFlow {
    var siteSearchFlow = MutableStateFlow<List<Site>>(listOf())
    val mapsFlow = MutableStateFlow<List<MistMap>>(listOf())
    val devicesFlow = MutableStateFlow<List<Device>>(listOf())
    val virtualBeaconFlow = MutableStateFlow<List<VirtualBeacon>>(listOf())
    val clientFlow = MutableStateFlow<Client?>(null)
    val wsConnectionFlow = MutableStateFlow<WSConnection?>(null)
    val epResponseFlow = MutableStateFlow<EPResponse?>(null)
    // Buffered, not conflated: a zone's exit and the next zone's entry arrive together.
    val vBeaconNotificationFlow = MutableSharedFlow<VBeaconNotification?>(extraBufferCapacity = 64)
    /**
     * Buffered like the virtual beacon flow but with no replay, so events emitted while nobody
     * collects are dropped. Once 64 are pending, tryEmit returns false and the event is lost.
     */
    val zoneNotificationFlow = MutableSharedFlow<ZoneNotification?>(extraBufferCapacity = 64)
    val mapsRemainingFormSitesFlow = MutableStateFlow(Integer.MAX_VALUE)
    val drResponseFlow = MutableStateFlow<DRResponse?>(null)
    val authFailureFlow = MutableStateFlow(false)
    val shouldFetchvBeaconFlow = MutableStateFlow<String?>(null)
}
