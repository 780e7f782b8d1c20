/*
 * Registered through IndoorLocationManager.setMapsListCallback, which stores it in mistCallbacks;
 * it receives every MistMap as one ArrayList.
 */
package com.dranotia.android

import java.util.ArrayList

interface MapsListCallback {
    fun didReceivedAllMaps(mistMaps: ArrayList<MistMap>)
}
