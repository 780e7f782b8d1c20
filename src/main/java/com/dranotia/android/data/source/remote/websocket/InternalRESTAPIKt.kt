/*
 * Maps each InternalRESTAPI to a template. Some are JSON request envelopes with method, url and an
 * optional payload, others are bare paths, and %s is a format placeholder for the inserted value.
 */
@file:JvmName("InternalRESTAPIKt")

package com.dranotia.android.data.source.remote.websocket

internal fun InternalRESTAPI.restURL(): String {
    return when (this) {
        InternalRESTAPI.SITES_SEARCH -> "{\"method\":\"POST\",\"url\":\"/sites/search\",\"payload\":%s}"
        InternalRESTAPI.MAPS -> "/sites/%s/maps"
        InternalRESTAPI.DEVICES -> "/sites/%s/devices"
        InternalRESTAPI.VIRTUAL_BEACONS -> "/maps/%s/vbeacons"
        InternalRESTAPI.SELF -> "{\"method\":\"GET\",\"url\":\"/self\"}"
        InternalRESTAPI.UPDATE_SELF -> "{\"method\":\"PUT\",\"url\":\"/self\",\"payload\":%s}"
    }
}
