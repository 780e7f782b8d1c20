/*
 * Fetches the system BLE scanner anew on each start and stop, limits the scan to the Eddystone
 * service UUID, and turns each UID frame heard into a GenericBeacon for the listener. One flag
 * follows start, stop and scan failure.
 */
package com.dranotia.android.domain.usecase.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import com.dranotia.android.BatteryUsage
import com.dranotia.android.domain.model.GenericBeacon
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.Utility

/**
 * Scans Eddystone-UID frames through android.bluetooth.le; each frame heard is reported as a
 * GenericBeacon with its namespace (20 hex digits), instance (12 hex digits) and rssi.
 */
internal class RealBLEScanner(private val config: MistConfiguration, private val listener: BLEListener) : BLEScanner {
    private var scanning = false

    /**
     * One callback instance serves both start and stop, because stopScan must pass the same object
     * to end the scan.
     */
    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            toBeacon(result)?.let { listener.onBLEScanResult(it) }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            // Batched results go through the single-result path one at a time.
            results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
        }

        override fun onScanFailed(errorCode: Int) {
            scanning = false
            MistLogger.error("BLE scan failed with code $errorCode")
        }
    }

    private fun scanner(): BluetoothLeScanner? =
        (config.context.get()?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.bluetoothLeScanner

    @SuppressLint("MissingPermission")
    override fun startScan() {
        // Without a scanner the call only logs, and the flag keeps its old value.
        val scanner = scanner() ?: return MistLogger.error("BLE scanner is not available")
        val filter = ScanFilter.Builder().setServiceUuid(EDDYSTONE).build()
        scanner.startScan(listOf(filter), ScanSettings.Builder().setScanMode(scanMode(config.batteryUsage)).build(), callback)
        // The flag goes up before any result arrives; a later failure clears it in onScanFailed.
        scanning = true
    }

    @SuppressLint("MissingPermission")
    override fun stopScan() {
        // Stops only a scan this object started, and clears the flag either way.
        if (scanning) scanner()?.stopScan(callback)
        scanning = false
    }

    override fun isScanning() = scanning

    /**
     * This when must be exhaustive, so a new BatteryUsage value needs a branch here.
     */
    private fun scanMode(batteryUsage: BatteryUsage) = when (batteryUsage) {
        BatteryUsage.LOW_BATTERY_USAGE_LOW_ACCURACY -> ScanSettings.SCAN_MODE_LOW_POWER
        BatteryUsage.MEDIUM_BATTERY_USAGE_MEDIUM_ACCURACY -> ScanSettings.SCAN_MODE_BALANCED
        BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY -> ScanSettings.SCAN_MODE_LOW_LATENCY
    }

    private fun toBeacon(result: ScanResult): GenericBeacon? {
        // UID frame: type 0x00, tx power, 10 bytes namespace, 6 bytes instance
        val data = result.scanRecord?.getServiceData(EDDYSTONE)
        // The service data begins at the frame-type byte, so 18 bytes cover the type, tx power,
        // namespace and instance.
        if (data == null || data.size < 18 || data[0] != UID_FRAME) return null
        val namespace = with(Utility) { data.copyOfRange(2, 12).bytesToHexLC() }
        val instance = with(Utility) { data.copyOfRange(12, 18).bytesToHexLC() }
        // namespaceId matches getId(); uuid, major and minor stay null, and rssis holds this one
        // reading.
        return GenericBeacon(namespaceId = "$namespace.$instance", namespace = namespace, instance = instance)
            .apply { rssis.add(result.rssi) }
    }

    companion object {
        val EDDYSTONE: ParcelUuid = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB")
        private const val UID_FRAME: Byte = 0x00
    }
}
