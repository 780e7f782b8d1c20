/*
 * Turns each raw x, y, z sample into its part without gravity. The same three filter instances are
 * reused on every call, one per axis, so samples must always arrive in the same axis order.
 */
package com.dranotia.android.filters;

/**
 * Removes gravity from accelerometer samples: a first-order high-pass IIR filter on each axis,
 * run through MistFilterIIR.
 */
public class MistMotionFilter {

    private static final double CUTOFF_HZ = 0.5;
    private final MistFilterIIR[] axes = {new MistFilterIIR(1), new MistFilterIIR(1), new MistFilterIIR(1)};

    public double[] filter(double[] xyz, int sampleRateHz) {
        // Before the sample rate is known, assume the usual 50 Hz.
        double dt = 1.0 / (sampleRateHz > 0 ? sampleRateHz : 50);
        double rc = 1.0 / (2 * Math.PI * CUTOFF_HZ);
        // At the 50 Hz default, rc = 1/π ≈ 0.318 and dt = 0.02, which gives alpha ≈ 0.941.
        double alpha = rc / (rc + dt);
        double[] b = {alpha, -alpha};
        double[] a = {1, -alpha};
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            out[i] = axes[i].filter(xyz[i], a, b);
        }
        return out;
    }
}
