/*
 * Start, stop and query; isScanning reports whether a scan runs.
 */
package com.dranotia.android.domain.usecase.ble

/**
 * Scans for beacons and hands each one heard to its BLEListener.
 */
interface BLEScanner {
    fun startScan()
    fun stopScan()
    fun isScanning(): Boolean
}
