/*
 * A point carries one of exactly two origins under this enum.
 */
package com.dranotia.android;

/**
 * Where a point was computed: by the cloud (location engine) or on the device (dead reckoning).
 */
public enum MSTPointType {
    Cloud,
    Device
}
