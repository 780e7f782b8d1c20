/*
 * Holds one 2-D location estimate with optional motion, type, latency, heading and speed data, and
 * can be serialized. Each public constructor sets x and y through the two-argument one and then
 * fills only its own extra fields. The rest keep Java defaults of 0 or false. hasMotion is the
 * only field with a setter.
 */
package com.dranotia.android;

import java.io.Serializable;

public class MSTPoint implements Serializable {

    protected double x;

    protected double y;

    protected boolean hasMotion;

    protected MSTPointType mstPointType;

    protected double latency;

    protected double heading;

    protected double speed;

    protected boolean headingFlag;

    /**
     * Used only by the seven-argument constructor; speed stays 0 on that path.
     */
    private MSTPoint(double pointX, double pointY, boolean motion, MSTPointType type, double pointLatency) {
        this(pointX, pointY);

        hasMotion = motion;
        mstPointType = type;
        latency = pointLatency;
    }

    public MSTPoint(double pointX, double pointY) {
        x = pointX;
        y = pointY;
    }

    /**
     * This path leaves hasMotion, latency and headingFlag at false or 0.
     */
    public MSTPoint(double pointX, double pointY, MSTPointType type, double pointHeading, double pointSpeed) {
        this(pointX, pointY);
        mstPointType = type;
        heading = pointHeading;
        speed = pointSpeed;
    }

    public MSTPoint(double pointX, double pointY, boolean motion, MSTPointType type, double pointLatency, double pointHeading, boolean pointHeadingFlag) {
        this(pointX, pointY, motion, type, pointLatency);
        heading = pointHeading;
        headingFlag = pointHeadingFlag;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public boolean isHasMotion() {
        return hasMotion;
    }

    public void setHasMotion(boolean hasMotion) {
        this.hasMotion = hasMotion;
    }

    public MSTPointType getLocationType() {
        return this.mstPointType;
    }

    public double getLatency() {
        return this.latency;
    }

    public double getHeading() {
        return this.heading;
    }

    public boolean getHeadingFlag() {
        return this.headingFlag;
    }


    public double getSpeed() {
        return this.speed;
    }

    /**
     * Prints the coordinates only, so x 1.5 and y 2.0 give "(1.5,2.0)".
     */
    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
