/*
 * Turns a Device into zero or more GenericBeacon entries according to its type string. The "ap"
 * and "ble" types expand into one beacon per minor. Each beacon's instance id is built from the
 * byte-swapped major and minor. Other types give an empty list.
 */
@file:JvmName("DeviceKt")

package com.dranotia.android.domain.model.websocket

import android.text.TextUtils
import com.dranotia.android.domain.model.GenericBeacon
import java.util.Locale

fun Device.toBeacon(): ArrayList<GenericBeacon> {
    // A null or unknown type matches no entry and falls to else, which returns an empty list.
    return when (BeaconType.values().find { it.value == this.type }) {
        BeaconType.AP,
        BeaconType.OLD -> createMistBeacons(this)
        BeaconType.EDDYSTONE_UID -> createEddystoneBeacon(this)
        else -> ArrayList()
    }
}

private fun createMistBeacons(device: Device): ArrayList<GenericBeacon> {
    val result = ArrayList<GenericBeacon>()
    // The beacon needs a uuid of at least 23 characters, a major and at least one minor. If any is
    // missing, the result stays empty.
    if (!TextUtils.isEmpty(device.uuid) && device.uuid!!.length >= 23 && device.major != null && device.minors.size > 0)
    {
        val major = device.major!!
        // For a hyphenated UUID, the first 23 characters are its first four groups. Removing the
        // hyphens leaves 20 hex characters.
        val uuid = device.uuid!!.substring(0,23).replace("-","").lowercase(Locale.getDefault())
        val majorHex = intToHexByteSwapped(major)
        device.minors.forEach { minor ->
            // instance: byte-swapped major and minor, padded with "0000"
            val minorHex = (majorHex + intToHexByteSwapped(minor) + "0000").lowercase(Locale.getDefault())
            val namespace = uuid + "." + minorHex
            result.add(GenericBeacon(namespaceId = namespace,
                                     namespace = uuid,
                                     instance = minorHex,
                                     uuid = device.uuid,
                                     major = major.toString(),
                                     minor = minor.toString()))
        }
    }
    return result
}

private fun createEddystoneBeacon(device: Device): ArrayList<GenericBeacon> {
    //TODO: Implement eddystone parsing
    return ArrayList()
}

/**
 * Returns the value's low 16 bits as four uppercase hex digits with the two bytes swapped. Bits
 * above 0xFFFF are dropped.
 */
private fun intToHexByteSwapped(value: Int): String
{
    val hexString = String.format("%04X", value and 0xFFFF)
    // "0102" becomes "0201".
    return hexString.substring(2,4) + hexString.substring(0,2)
}
