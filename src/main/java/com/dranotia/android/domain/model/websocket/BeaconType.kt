/*
 * Maps device type strings to beacon kinds, which toBeacon matches by value.
 */
package com.dranotia.android.domain.model.websocket

enum class BeaconType(val value: String) {
    AP("ap"),
    OLD("ble"),
    EDDYSTONE_UID("eddystone-uid")
}
