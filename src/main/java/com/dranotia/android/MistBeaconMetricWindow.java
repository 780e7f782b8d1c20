/*
 * Summarizes a list of beacon samples over a recent time window. update keeps only entries newer
 * than the window minus a 100 ms margin, then computes totals, per-entry averages, per-second
 * rates and beacons per beam. Every update starts from zero, so results describe only the list
 * passed in and never accumulate across calls. The getters return the values from the last update.
 */
package com.dranotia.android;

import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class MistBeaconMetricWindow {
    private int windowMs;
    private float windowSec;
    private int beamCount;
    private int beamTotal;
    private float beamAvg;
    private float beamsPerSec;
    private int beaconCount;
    private int beaconTotal;
    private float beaconAvg;
    private float beaconsPerSec;
    private float beaconsPerBeam;

    private Lock updateLock;

    public MistBeaconMetricWindow(int windowMs) {
        this.windowMs = windowMs;
        // Float division, so 1500 ms becomes 1.5 s.
        this.windowSec = windowMs / 1000f;
        this.updateLock = new ReentrantLock();

        resetMetrics();
    }

    private void resetMetrics() {
        this.beamCount = 0;
        this.beamTotal = 0;
        this.beamAvg = 0f;

        this.beaconCount = 0;
        this.beaconTotal = 0;
        this.beaconAvg = 0f;

        this.beaconsPerBeam = 0f;
    }

    public void update(List<MistBeaconMetricEntry> metricList) {
        updateLock.lock();

        Date now = new Date();
        long nowMs = now.getTime();

        int fudgeFactorMs = 100;

        resetMetrics();

        for (int i = 0, numEntries = metricList.size(); i < numEntries; ++i) {
            MistBeaconMetricEntry entry = metricList.get(i);
            // An entry counts only if its age is at most windowMs minus 100. With a 5000 ms
            // window, an entry 4900 ms old counts and one 4950 ms old does not.
            if ((nowMs - entry.getTimestamp()) <= (windowMs-fudgeFactorMs)) {
                ++beamCount;
                beamTotal += entry.getNumUniqueBeams();

                ++beaconCount;
                beaconTotal += entry.getTotalBeacons();
            }
        }

        this.beamAvg = (beamCount == 0) ?
                0f :
                ((float) beamTotal / (float) beamCount);

        // Rates divide by the full window length, not the time the entries span. For example, a
        // beamTotal of 30 in a 5000 ms window gives 6.0 beams per second.
        this.beamsPerSec = (this.windowSec == 0f)
                ? 0f
                : (beamTotal / this.windowSec);

        this.beaconAvg = (beaconCount == 0) ?
                0f :
                ((float) beaconTotal / (float) beaconCount);

        this.beaconsPerSec = (this.windowSec == 0f)
                ? 0f
                : (beaconTotal / this.windowSec);

        // Zero beams gives 0 instead of dividing by zero.
        this.beaconsPerBeam = (beamTotal == 0)
                ? 0f
                : ((float) beaconTotal / (float) beamTotal);

        updateLock.unlock();
    }

    public int getWindowMs() {
        return windowMs;
    }

    public int getBeamCount() {
        return beamCount;
    }

    public int getBeamTotal() {
        return beamTotal;
    }

    public float getBeamAvg() {
        return beamAvg;
    }

    public float getBeamsPerSec() {
        return beamsPerSec;
    }

    public int getBeaconCount() {
        return beaconCount;
    }

    public int getBeaconTotal() {
        return beaconTotal;
    }

    public float getBeaconAvg() {
        return beaconAvg;
    }

    public float getBeaconsPerSec() {
        return beaconsPerSec;
    }

    public float getBeaconsPerBeam() {
        return beaconsPerBeam;
    }
}
