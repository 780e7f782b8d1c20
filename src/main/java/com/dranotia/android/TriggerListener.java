package com.dranotia.android;

/**
 * Held by MistSensorManager; nothing registers it yet.
 */
class TriggerListener {
}
