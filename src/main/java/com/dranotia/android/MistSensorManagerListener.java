package com.dranotia.android;

/**
 * Interface definition for a callback to be invoked when the sensor events
 * are updated.
 */
interface MistSensorManagerListener {

    /**
     * Called with new uncalibrated gyroscope values and their timestamp
     *
     * @param uncalibratedGyroscope - uncalibrated gyroscope data
     * @param gyroTimeStamp         - timestamp for uncalibrated gyroscope values
     */
    void didUpdateUncalibratedGyroscope(float[] uncalibratedGyroscope, double gyroTimeStamp);


    /**
     * Called with new magnetic field values and their timestamp
     *
     * @param magneticField         - magnetic field data
     * @param magneticFieldTimeStamp         - timestamp for magnetic field values
     */
    void didUpdateMagneticField(float[] magneticField, double magneticFieldTimeStamp);


    /**
     * Called with new raw acceleration values and their timestamp
     *
     * @param accelerations         - x, y, z accelerations data
     * @param accelerationsTimestamp         - timestamp for x, y, z accelerations values
     */
    void didUpdateRawAcceleration(float[] accelerations, double accelerationsTimestamp);


    /**
     * Called when the heading updates.
     * @param gyroHeading - Heading from gyroscope
     * @param headingAccuracy - heading acciracy from compass
     * @param compassHeading - Heading from compass
     */
    void didUpdateHeading(double gyroHeading, int headingAccuracy, float[] compassHeading);


    /**
     * Called with new gyroscope values and their timestamp.
     */
    void didUpdateGyroscope(float[] gyroscope, double gyroscopeTimestamp);


    /**
     * Called with altitude and pressure together. Unlike the other callbacks, no timestamp is
     * passed.
     */
    void didUpdateAltitude(float altitude, float pressure);


    /**
     * Called with new gravity values and their timestamp.
     */
    void didUpdateGravity(float[] gravity, double timestamp);


    /**
     * Called with new game rotation vector values and their timestamp.
     */
    void didUpdateGameRotationVector(float[] gameRotationVector, double timestamp);


}
