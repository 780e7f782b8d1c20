/*
 * Plain holder filled by MistBleParser. The iBeacon and AltBeacon kinds set uuid, major and minor;
 * the Eddystone UID kind sets namespace, instance and uuid.
 */
package com.dranotia.android;

/**
 * A parsed beacon advert. Eddystone UIDs carry namespace and instance, and their uuid is the
 * two joined into one 16-byte UUID.
 */
class MistBleAdvertisement {

    enum BeaconType {
        IBEACON,
        EST_IBEACON,
        MIST_IBEACON,
        ALTBEACON,
        MIST_ALTBEACON,
        EDDYSTONE_UID,
        MIST_EDDYSTONE_UID
    }

    BeaconType beaconType;
    String uuid;
    String namespace;
    String instance;
    int major;
    int minor;
    int rssi;
    /** Elapsed-realtime nanos. */
    long ts;
    /** The whole advert as it was heard. */
    byte[] bytes;
}
