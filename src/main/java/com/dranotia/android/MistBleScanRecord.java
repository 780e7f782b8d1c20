/*
 * Copies the bytes, rssi and capture time out of a ScanResult. A result without a scan record gets
 * an empty array, in which the parser finds no advert.
 */
package com.dranotia.android;

import android.bluetooth.le.ScanResult;

/**
 * One captured advert, copied out of the scan callback for the beacon worker to parse.
 */
class MistBleScanRecord {
    final byte[] bytes;
    final int rssi;
    /** Elapsed-realtime nanos of the capture. */
    final long ts;

    MistBleScanRecord(ScanResult scanResult) {
        bytes = scanResult.getScanRecord() == null ? new byte[0] : scanResult.getScanRecord().getBytes();
        rssi = scanResult.getRssi();
        ts = scanResult.getTimestampNanos();
    }
}
