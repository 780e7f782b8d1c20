/*
 * Defines the closed set of events a listener can receive, each a subclass of one sealed class
 * carrying its payload, so a `when` over MistEvent can cover every case without an else branch.
 */
package com.dranotia.android

import com.dranotia.android.external.model.MistMessage

sealed class MistEvent{
    class onReceivedOrgInfo(val tokenName: String?, val orgID: String?): MistEvent()

    class OnError(val error: ErrorType): MistEvent()

    class OnReceivedClientInfo(val client: Client): MistEvent()

    class OnReceivedAllMaps(val maps: ArrayList<MistMap>): MistEvent()

    class OnMapUpdate(val map: MistMap): MistEvent()

    class OnRelativeLocationUpdate(val point: MistPoint): MistEvent()

    /**
     * The array itself may be null, which is distinct from an empty list.
     */
    class OnUpdateVirtualBeaconList(val virtualBeacons: Array<MistVirtualBeacon>?): MistEvent()

    class OnRangeVirtualBeacon(val virtualBeacon: MistVirtualBeacon): MistEvent()

    class OnEnterZone(val zone: MistZone): MistEvent()

    class OnExitZone(val zone: MistZone): MistEvent()

    class OnMessage(val message: MistMessage): MistEvent()
}
