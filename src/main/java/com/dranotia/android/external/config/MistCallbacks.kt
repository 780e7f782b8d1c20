/*
 * Groups five optional callback slots that start as null and stay mutable, so each can be set or
 * replaced on its own.
 */
package com.dranotia.android.external.config

import com.dranotia.android.ClientInformationCallback
import com.dranotia.android.IndoorLocationCallback
import com.dranotia.android.MapsListCallback
import com.dranotia.android.VirtualBeaconCallback
import com.dranotia.android.ZoneCallback

/**
 * As a data class, equals, hashCode and copy() cover all five slots.
 */
data class MistCallbacks(
    var indoorLocationCallback: IndoorLocationCallback? = null,
    var zoneCallback: ZoneCallback? = null,
    var virtualBeaconCallback: VirtualBeaconCallback? = null,
    var mapsListCallback: MapsListCallback? = null,
    var clientInformationCallback: ClientInformationCallback? = null,
)
