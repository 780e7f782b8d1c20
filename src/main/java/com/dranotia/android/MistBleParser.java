/*
 * Walks a record's advertising structures (a length byte, a type byte, then data) and returns the
 * first one whose layout matches a known beacon, with ids, rssi and time filled in. The hex
 * helpers turn 16 id bytes into a dashed UUID string.
 */
package com.dranotia.android;

/**
 * Reads iBeacon, AltBeacon and Eddystone-UID adverts out of raw scan-record bytes.
 */
class MistBleParser {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final int APPLE_ID = 0x004C;
    private static final int EDDYSTONE_SERVICE = 0xFEAA;

    static String bytesToHex(byte[] bytes) {
        if (bytes == null) return null;
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xF undoes sign extension of negative bytes: 0xA5 gives "A", then "5".
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
            out[i * 2 + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }

    /** Returns null when the record holds no advert of a known beacon kind. */
    static MistBleAdvertisement parse(MistBleScanRecord record) {
        byte[] b = record.bytes;
        // A zero length byte ends the record, and i steps past the length byte plus len bytes. An
        // empty record runs no pass and gives null.
        for (int i = 0; i + 1 < b.length && b[i] != 0; i += (b[i] & 0xFF) + 1) {
            int len = b[i] & 0xFF, type = b[i + 1] & 0xFF, d = i + 2, end = i + 1 + len;
            // end is exclusive and the data starts at d, so the data is len - 1 bytes; a structure
            // that runs past the array stops the walk.
            if (end > b.length) break;
            if (len < 3) continue;
            // The first two data bytes are little-endian: a company id for type 0xFF, or a service
            // UUID for type 0x16 (bytes AA FE give 0xFEAA).
            int id = (b[d] & 0xFF) | (b[d + 1] & 0xFF) << 8;
            MistBleAdvertisement advert = new MistBleAdvertisement();
            // Exactly 25 data bytes: 2 company, 0x02 0x15, 16 uuid, 2 major, 2 minor, 1 tx power.
            if (type == 0xFF && end - d == 25 && b[d + 2] == 0x02 && b[d + 3] == 0x15) {
                advert.beaconType = id == APPLE_ID ? MistBleAdvertisement.BeaconType.IBEACON
                        : id == MistBeaconManager.MIST_MANUFACTURER_ID ? MistBleAdvertisement.BeaconType.MIST_IBEACON
                        : MistBleAdvertisement.BeaconType.EST_IBEACON;
                readIds(advert, b, d + 4);
            } else if (type == 0xFF && end - d >= 26 && (b[d + 2] & 0xFF) == 0xBE && (b[d + 3] & 0xFF) == 0xAC) {
                // AltBeacon needs at least 26 data bytes: 2 company, 0xBE 0xAC, 20 id bytes, then
                // a reference rssi and a reserved byte.
                advert.beaconType = id == MistBeaconManager.MIST_MANUFACTURER_ID
                        ? MistBleAdvertisement.BeaconType.MIST_ALTBEACON : MistBleAdvertisement.BeaconType.ALTBEACON;
                readIds(advert, b, d + 4);
            } else if (type == 0x16 && id == EDDYSTONE_SERVICE && end - d >= 20 && b[d + 2] == 0x00) {
                // UID frame: type 0x00, tx power, then 10 namespace and 6 instance bytes, which
                // give 20 and 12 hex digits.
                advert.beaconType = MistBleAdvertisement.BeaconType.EDDYSTONE_UID;
                String hex = bytesToHex(java.util.Arrays.copyOfRange(b, d + 4, d + 20)).toLowerCase();
                advert.namespace = hex.substring(0, 20);
                advert.instance = hex.substring(20);
                advert.uuid = toUuid(hex);
            } else {
                continue;
            }
            advert.rssi = record.rssi;
            advert.ts = record.ts;
            advert.bytes = b;
            return advert;
        }
        return null;
    }

    private static void readIds(MistBleAdvertisement advert, byte[] b, int at) {
        advert.uuid = toUuid(bytesToHex(java.util.Arrays.copyOfRange(b, at, at + 16)).toLowerCase());
        // Big-endian: bytes 0x01 0x02 give 258.
        advert.major = (b[at + 16] & 0xFF) << 8 | (b[at + 17] & 0xFF);
        advert.minor = (b[at + 18] & 0xFF) << 8 | (b[at + 19] & 0xFF);
    }

    private static String toUuid(String hex) {
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20, 32);
    }
}
