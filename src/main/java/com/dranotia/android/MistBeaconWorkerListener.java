/*
 * Receives each advert the worker parses, on the worker's thread.
 */
package com.dranotia.android;

interface MistBeaconWorkerListener {
    void onBleAdvertisement(MistBleAdvertisement advert);
}
