/*
 * Buffers readings from the device sensors. A SensorDataCollector calls onSensorEvent, which sorts
 * each reading into one of four caches by sensor type, and the getters hand back the contents of
 * those caches and clear them. start replaces any running collector with a fresh one, and
 * isStarted records whether one is running.
 */
package com.dranotia.android.domain.usecase.service

import android.hardware.Sensor
import com.dranotia.android.data.repositories.RealCacheRepository
import com.dranotia.android.domain.model.sensor.Accelerometer
import com.dranotia.android.domain.model.sensor.Altimeter
import com.dranotia.android.domain.model.sensor.Gyroscope
import com.dranotia.android.domain.model.sensor.Magnetometer
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.sensor.SensorDataCollector
import com.dranotia.android.domain.usecase.sensor.SensorListener
import com.dranotia.android.external.config.MistConfiguration

internal class RealSensorService(
    val config: MistConfiguration,
    private val accelerometerCache: RealCacheRepository<Accelerometer>,
    private val altimeterCache: RealCacheRepository<Altimeter>,
    private val gyroscopeCache: RealCacheRepository<Gyroscope>,
    private val magnetometerCache: RealCacheRepository<Magnetometer>
) : SensorService, SensorListener {

    private var isStarted: Boolean = false
    private var sensorDataCollector: SensorDataCollector? = null

    override fun start() {
        // Restarting stops the old collector before its replacement is created and started.
        if (isStarted){
            stop()
        }
        MistLogger.debug("Sensor Service Started.")
        sensorDataCollector =  SensorDataCollector(config, this)
        sensorDataCollector?.start()
        isStarted = true
    }

    override fun stop() {
        isStarted = false
        // The collector reference is kept after stopping; the next start overwrites it.
        sensorDataCollector?.let {
            it.stop()
            MistLogger.debug("Sensor Service Stopped.")
        }
    }

    override fun isSensorServiceRunning(): Boolean {
        return isStarted
    }

    override fun onSensorEvent(type: Int, data: Any?) {
        // Types other than these four are ignored; data must be non-null and of the matching model
        // class, or the cast throws.
        when (type) {
            Sensor.TYPE_PRESSURE -> {
                altimeterCache.insert(data as Altimeter)
            }
            Sensor.TYPE_ACCELEROMETER -> {
                accelerometerCache.insert(data as Accelerometer)
            }
            Sensor.TYPE_GYROSCOPE -> {
                gyroscopeCache.insert(data as Gyroscope)
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                magnetometerCache.insert(data as Magnetometer)
            }
        }
    }

    override fun getAccelerometerData(): ArrayList<Accelerometer> {
        // Each call returns the readings buffered since the previous call and clears the cache, so
        // an immediate second call gets an empty list unless new events arrived.
        return accelerometerCache.getAllAndClear()
    }

    override fun getAltimeterData(): ArrayList<Altimeter> {
        return altimeterCache.getAllAndClear()
    }

    override fun getGyroscopeData(): ArrayList<Gyroscope> {
        return gyroscopeCache.getAllAndClear()
    }

    override fun getMagnetometerData(): ArrayList<Magnetometer> {
        return magnetometerCache.getAllAndClear()
    }
}
