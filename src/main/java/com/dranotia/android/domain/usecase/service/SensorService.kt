package com.dranotia.android.domain.usecase.service

import com.dranotia.android.domain.model.sensor.Accelerometer
import com.dranotia.android.domain.model.sensor.Altimeter
import com.dranotia.android.domain.model.sensor.Gyroscope
import com.dranotia.android.domain.model.sensor.Magnetometer

/**
 * Controls sensor collection and hands out buffered readings.
 */
interface SensorService {
    /**
     * Starts the sensor service.
     */
    fun start()

    /**
     * Stops the sensor service.
     */
    fun stop()

    /**
     * Returns true if the sensor service is running, else returns false.
     */
    fun isSensorServiceRunning(): Boolean

    /**
     * Returns the accelerometer data.
     */
    fun getAccelerometerData(): ArrayList<Accelerometer>

    /**
     * Returns the altimeter data.
     */
    fun getAltimeterData(): ArrayList<Altimeter>

    /**
     * Returns the gyroscope data.
     */
    fun getGyroscopeData(): ArrayList<Gyroscope>

    /**
     * Returns the magnetometer data.
     */
    fun getMagnetometerData(): ArrayList<Magnetometer>
}
