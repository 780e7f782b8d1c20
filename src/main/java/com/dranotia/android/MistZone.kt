/*
 * Records one zone event as flat nullable fields under a zone name fixed at construction.
 * populateZoneData copies the notification's top-level values and those nested in its message, and
 * keeps the notification itself privately. As a data class whose only constructor property is
 * name, its generated equals and hashCode look only at name, and copy carries over only name. Two
 * instances with the same name are therefore equal whatever event data they hold.
 */
package com.dranotia.android

import com.dranotia.android.domain.model.location.ZoneNotification
import com.dranotia.android.domain.model.location.ZonePosition

data class MistZone(val name: String) {

    var timestamp: String? = null
    var origin: String? = null
    var level: Int? = null
    var recipient: String? = null
    var recipientID: Any? = null
    var userID: String? = null
    var orgID: String? = null
    var siteID: String? = null
    var mapID: String? = null
    var clientType: String? = null
    var isRandom: Boolean? = null
    var zoneID: String? = null
    var zonePosition: ZonePosition? = null
    var trigger: String? = null
    var time: String? = null
    var sinceTime: String? = null
    var timeEpoch: Int? = null
    var sinceTimeEpoch: Int? = null
    var sessionID: String? = null
    var duration: Int? = null
    private var zoneNotification: ZoneNotification? = null

    /**
     * Passing null sets every field here to null, including the stored notification, while name
     * stays as is. A notification without a message fills only timestamp, origin, level, recipient
     * and recipientID, plus the stored notification itself.
     */
    internal fun populateZoneData(zoneNotification: ZoneNotification?) {
        this.zoneNotification = zoneNotification
        this.timestamp = zoneNotification?.timestamp
        this.origin = zoneNotification?.origin
        this.level = zoneNotification?.level
        this.recipient = zoneNotification?.recipient
        this.recipientID = zoneNotification?.recipientID
        this.userID = zoneNotification?.message?.userID
        this.orgID = zoneNotification?.message?.orgID
        this.siteID = zoneNotification?.message?.siteID
        this.mapID = zoneNotification?.message?.mapID
        this.clientType = zoneNotification?.message?.clientType
        this.isRandom = zoneNotification?.message?.isRandom
        this.zoneID = zoneNotification?.message?.zoneID
        // Taken from the message's point field.
        this.zonePosition = zoneNotification?.message?.point
        this.trigger = zoneNotification?.message?.trigger
        this.time = zoneNotification?.message?.time
        this.sinceTime = zoneNotification?.message?.sinceTime
        this.timeEpoch = zoneNotification?.message?.timeEpoch
        this.sinceTimeEpoch = zoneNotification?.message?.sinceTimeEpoch
        this.sessionID = zoneNotification?.message?.sessionID
        this.duration = zoneNotification?.message?.duration
    }

    /**
     * Replaces the generated toString, which would show only name, so all public fields appear.
     * The stored notification is left out.
     */
    override fun toString(): String {
        return "MistZone(name='$name', timestamp=$timestamp, origin=$origin, level=$level, recipient=$recipient, recipientID=$recipientID, userID=$userID, orgID=$orgID, siteID=$siteID, mapID=$mapID, clientType=$clientType, isRandom=$isRandom, zoneID=$zoneID, zonePosition=$zonePosition, trigger=$trigger, time=$time, sinceTime=$sinceTime, timeEpoch=$timeEpoch, sinceTimeEpoch=$sinceTimeEpoch, sessionID=$sessionID, duration=$duration)"
    }
}
