/*
 * Holds a virtual beacon's settings and the details of a notification about it, as nullable
 * mutable fields that all start as null. setMainData copies the identifying and configuration
 * values from a VirtualBeacon and builds position from its x and y. setAdditionalInfo replaces
 * additionalInfo with a new AdditionalInfo built from a VBeaconNotification. The two setters write
 * disjoint fields, so they can run in either order and each call overwrites only its own group.
 * Both toString overrides print every field of their class.
 */
package com.dranotia.android

import com.dranotia.android.domain.model.location.BeaconPosition
import com.dranotia.android.domain.model.location.VBeaconMessage
import com.dranotia.android.domain.model.location.VBeaconNotification
import com.dranotia.android.domain.model.websocket.VirtualBeacon

class MistVirtualBeacon {
    var orgID: String? = null
    var siteID: String? = null
    var mapID: String? = null
    var vbID: String? = null
    var vbUUID: String? = null
    var vbMajor: Int? = null
    var vbMinor: Int? = null
    var power: Int? = null
    var power_mode: String? = null
    var message: String? = null
    var created_time: Long? = null
    var modified_time: Long? = null
    var tag_id: String? = null
    var name: String? = null
    var url: String? = null
    var position: BeaconPosition? = null
    var additionalInfo: AdditionalInfo? = null

    /**
     * Copies each source value as is, so a null in virtualBeacon overwrites any value set earlier.
     * vbID comes from the source's id, and additionalInfo is left untouched.
     */
    internal fun setMainData(virtualBeacon: VirtualBeacon) {
        this.orgID = virtualBeacon.orgId
        this.siteID = virtualBeacon.siteId
        this.mapID = virtualBeacon.mapId
        this.vbID = virtualBeacon.id
        this.vbUUID = virtualBeacon.uuid
        this.vbMajor = virtualBeacon.major
        this.vbMinor = virtualBeacon.minor
        this.name = virtualBeacon.name
        this.message = virtualBeacon.message
        this.power = virtualBeacon.power
        this.power_mode = virtualBeacon.powerMode
        this.url = virtualBeacon.url
        this.created_time = virtualBeacon.createdTime
        this.modified_time = virtualBeacon.modifiedTime
        this.tag_id = virtualBeacon.tagId


        // Always replaced by a new BeaconPosition, so position is non-null after this call
        // whatever the source x and y hold.
        this.position = BeaconPosition(
            virtualBeacon.x,
            virtualBeacon.y
        )
    }

    /**
     * Builds a fresh AdditionalInfo on every call instead of updating the old one, so values from
     * an earlier notification never carry over. If the notification's message is null, the
     * thirteen message-derived fields become null, while level, recipient and recipientID still
     * come from the notification itself.
     */
    internal fun setAdditionalInfo(vBeaconNotification: VBeaconNotification) {

        this.additionalInfo = AdditionalInfo().apply {
            this.userID = vBeaconNotification.message?.userID
            this.clientType = vBeaconNotification.message?.clientType
            this.isRandom = vBeaconNotification.message?.isRandom
            this.proximity = vBeaconNotification.message?.proximity
            this.distance = vBeaconNotification.message?.distance
            this.rssi = vBeaconNotification.message?.rssi
            this.timestamp = vBeaconNotification.message?.timestamp
            this.orientation = vBeaconNotification.message?.orientation
            this.direction = vBeaconNotification.message?.direction
            this.timeEpoch = vBeaconNotification.message?.timeEpoch
            this.timezone = vBeaconNotification.message?.timezone
            this.tzoffset = vBeaconNotification.message?.tzoffset
            this.origin = vBeaconNotification.message?.origin
            this.level = vBeaconNotification.level
            this.recipient = vBeaconNotification.recipient
            this.recipientID = vBeaconNotification.recipientID
        }

    }

    /**
     * Plain holder for notification details, filled by setAdditionalInfo. It has no equals
     * override, so two instances compare by identity.
     */
    class AdditionalInfo {
        var userID: String? = null
        var clientType: String? = null
        var isRandom: Boolean? = null
        var proximity: String? = null
        var distance: Double? = null
        var rssi: Double? = null
        var timestamp: String? = null
        var orientation: Long? = null
        var direction: String? = null
        var timeEpoch: Long? = null
        var timezone: String? = null
        var tzoffset: Long? = null
        var origin: String? = null
        var level: Long? = null
        var recipient: String? = null
        var recipientID: Any? = null

        /**
         * Lists all sixteen fields in declaration order, and unset fields print as null.
         */
        override fun toString(): String {
            return "AdditionalInfo(userID=$userID, clientType=$clientType, isRandom=$isRandom, proximity=$proximity, distance=$distance, rssi=$rssi, timestamp=$timestamp, orientation=$orientation, direction=$direction, timeEpoch=$timeEpoch, timezone=$timezone, tzoffset=$tzoffset, origin=$origin, level=$level, recipient=$recipient, recipientID=$recipientID)"
        }
    }

    override fun toString(): String {
        return "MistVirtualBeacon(orgID=$orgID, siteID=$siteID, mapID=$mapID, vbID=$vbID, vbUUID=$vbUUID, vbMajor=$vbMajor, vbMinor=$vbMinor, power=$power, power_mode=$power_mode, message=$message, created_time=$created_time, modified_time=$modified_time, tag_id=$tag_id, name=$name, url=$url, position=$position, additionalInfo=$additionalInfo)"
    }


}
