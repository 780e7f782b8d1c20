/*
 * Callback that receives each converted sensor reading, keyed by its Android sensor type.
 */
package com.dranotia.android.domain.usecase.sensor

interface SensorListener {
    fun onSensorEvent(type: Int, data: Any?)
}
