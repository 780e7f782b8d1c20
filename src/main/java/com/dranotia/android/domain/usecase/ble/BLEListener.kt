/*
 * The callback a scanner uses for each beacon; the beacon may be null.
 */
package com.dranotia.android.domain.usecase.ble

import com.dranotia.android.domain.model.GenericBeacon

interface BLEListener {
    fun onBLEScanResult(data: GenericBeacon?)
}
