package com.dranotia.android

/**
 * Values run from lowest to highest battery use, so ordinal order matches cost.
 */
enum class BatteryUsage {
    LOW_BATTERY_USAGE_LOW_ACCURACY,    //Battery usages (low, medium, and high)
    MEDIUM_BATTERY_USAGE_MEDIUM_ACCURACY,   //Battery usages (low, medium, and high)
    HIGH_BATTERY_USAGE_HIGH_ACCURACY    // Battery usages (low, medium, and high)
}
