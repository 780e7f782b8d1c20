/*
 * Reads the accelerometer, pressure, gyroscope and magnetic field sensors and passes each reading
 * to a SensorListener as a domain model. start() looks up the sensors and creates a dedicated
 * HandlerThread. It then registers this object on that thread's looper, so onSensorChanged and the
 * listener callbacks run on that thread, not the caller's. stop() unregisters all four sensors and
 * quits the thread. start() calls stop() first when already running, so repeated starts do not
 * stack registrations.
 */
package com.dranotia.android.domain.usecase.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread

import com.dranotia.android.domain.model.sensor.Accelerometer
import com.dranotia.android.domain.model.sensor.Altimeter
import com.dranotia.android.domain.model.sensor.Gyroscope
import com.dranotia.android.domain.model.sensor.Magnetometer
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.external.config.MistConfiguration

class SensorDataCollector(
    val config: MistConfiguration,
    private val sensorListener: SensorListener
) : SensorEventListener {

    /**
     * Filled by initialize(). A sensor left null here is skipped at registration, and an error is
     * logged.
     */
    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    private var altimeter: Sensor? = null
    private var gyroscope: Sensor? = null
    private var magnetometer: Sensor? = null
    /**
     * Set only after registration finishes. start() reads it to tear down the previous session.
     */
    private var isStarted = false

    // Handler thread for the sensor scanner
    private var sensorHandlerThread: HandlerThread? = null
    /**
     * Rebuilt on each start() from the new thread's looper, so sensor callbacks land on that
     * thread.
     */
    private var sensorHandler: Handler? = null

    /**
     * Gets the system SensorManager through the context held by config and picks the default
     * sensor of each type. getDefaultSensor returns null when the device lacks that sensor.
     */
    private fun initialize() {
        sensorManager = config.context.get()?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        altimeter = sensorManager?.getDefaultSensor(Sensor.TYPE_PRESSURE)
        gyroscope = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        magnetometer = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    }

    fun start() {
        if (isStarted)
            stop()
        initialize()
        // A fresh thread is needed on each start because stop() quits the old one, and a Java
        // thread cannot be started twice.
        sensorHandlerThread = HandlerThread("Sensor Thread")
        sensorHandlerThread!!.start()
        sensorHandler = Handler(sensorHandlerThread!!.looper)
        registerListener()
        isStarted = true
    }

    fun stop() {
        unregisterListener()
        if (sensorHandlerThread != null) {
            // quitSafely lets messages already due be handled before the looper ends. The thread
            // and handler fields keep their old values until the next start() replaces them.
            sensorHandlerThread?.quitSafely()
        }
        isStarted = false
    }

    /**
     * Each sensor is checked on its own, so a device without, for example, a barometer still
     * streams the other three.
     */
    private fun registerListener() {
        if (accelerometer != null && sensorManager != null && sensorHandler != null && sensorHandler?.looper != null) {
            sensorManager?.registerListener(
                this, accelerometer, SCAN_DURATION, sensorHandler
            )
        } else {
            MistLogger.error("Sensor: Accelerometer is not available")
        }

        if (altimeter != null && sensorManager != null && sensorHandler != null && sensorHandler?.looper != null) {
            sensorManager?.registerListener(
                this, altimeter, SCAN_DURATION, sensorHandler
            )
        } else {
            MistLogger.error("Sensor: Altimeter is not available")
        }

        if (gyroscope != null && sensorManager != null && sensorHandler != null && sensorHandler?.looper != null) {
            sensorManager?.registerListener(this, gyroscope, SCAN_DURATION, sensorHandler)
        } else {
            MistLogger.error("Sensor: Gyro is not available")
        }
        if (magnetometer != null && sensorManager != null && sensorHandler != null && sensorHandler?.looper != null) {
            sensorManager?.registerListener(this, magnetometer, SCAN_DURATION, sensorHandler)
        } else {
            MistLogger.error("Sensor: Magnetometer is not available")
        }
    }

    /**
     * Removes this listener one sensor at a time. Before the first start(), sensorManager is null
     * and nothing happens.
     */
    private fun unregisterListener() {
        sensorManager?.unregisterListener(this, accelerometer)
        sensorManager?.unregisterListener(this, altimeter)
        sensorManager?.unregisterListener(this, gyroscope)
        sensorManager?.unregisterListener(this, magnetometer)
    }

    /**
     * A null event or any other sensor type falls to the else branch and is dropped. Float values
     * and the nanosecond timestamp are widened to Double before being wrapped.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        when (event?.sensor?.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                val accelerometerEvent = Accelerometer(
                    event.values[0].toDouble(),
                    event.values[1].toDouble(),
                    event.values[2].toDouble(),
                    event.timestamp.toDouble()
                )
                sensorListener.onSensorEvent(Sensor.TYPE_ACCELEROMETER, accelerometerEvent)
            }
            // Pressure has a single value, so only values[0] is read.
            Sensor.TYPE_PRESSURE -> {
                val altimeterEvent = Altimeter(
                    event.values[0].toDouble(),
                    event.timestamp.toDouble()
                )
                sensorListener.onSensorEvent(Sensor.TYPE_PRESSURE, altimeterEvent)
            }
            Sensor.TYPE_GYROSCOPE -> {
                val gyroscopeEvent = Gyroscope(
                    event.values[0].toDouble(),
                    event.values[1].toDouble(),
                    event.values[2].toDouble(),
                    event.timestamp.toDouble()
                )
                sensorListener.onSensorEvent(Sensor.TYPE_GYROSCOPE, gyroscopeEvent)
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                val magnetometerEvent = Magnetometer(
                    event.values[0].toDouble(),
                    event.values[1].toDouble(),
                    event.values[2].toDouble(),
                    event.timestamp.toDouble()
                )
                sensorListener.onSensorEvent(Sensor.TYPE_MAGNETIC_FIELD, magnetometerEvent)
            }
            else -> {
                // Do nothing
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Do nothing
    }

    /**
     * Passed as the sampling rate in every registerListener call. It is only a hint, so events may
     * arrive faster or slower.
     */
    private final val SCAN_DURATION = SensorManager.SENSOR_DELAY_UI
}
