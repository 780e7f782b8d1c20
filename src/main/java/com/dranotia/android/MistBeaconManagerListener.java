package com.dranotia.android;

/**
 * MistBeaconManagerListener - Interface to inform the calling activity when the Bluetooth state changes or the scan restarts.
 */
interface MistBeaconManagerListener {
    /**
     * Called with true when Bluetooth turns on and false when it turns off.
     */
    void didBluetoothStateChange(boolean poweredOn);
    /**
     * startTime is the time the restarted scan began.
     */
    void onRestartScan(long startTime);
}
