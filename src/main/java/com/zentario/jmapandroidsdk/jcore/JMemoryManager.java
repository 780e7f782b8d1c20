/*
 * Process-wide singleton that chooses an image quality factor from the device's year class, as
 * reported by the device-year-class library.
 */
package com.zentario.jmapandroidsdk.jcore;

import android.content.Context;

import com.facebook.device.yearclass.YearClass;

public class JMemoryManager {

    private int qualityFactor = 1;
    private int yearClass = 2013;

    private static final JMemoryManager instance = new JMemoryManager();

    private JMemoryManager() {
    }

    public static JMemoryManager getInstance() {
        return instance;
    }

    public int getQualityFactor() {
        return qualityFactor;
    }

    void initialize(Context context) {
        yearClass = YearClass.get(context);
        setImageQualityFactors(1, 1, 5);
    }

    /**
     * Picks a factor by tier and clamps it to 1..10: year class 2013 or later uses the first
     * argument, 2011 to 2012 the second, and earlier ones the third. Example: after initialize, a
     * 2009 device gets 5; before initialize the default 2013 selects the first tier.
     */
    public void setImageQualityFactors(int newerQualityFactor, int middleQualityFactor, int olderQualityFactor) {

        if (yearClass >= 2013) {
            qualityFactor = Math.max(1, Math.min(10, newerQualityFactor));
        } else if (yearClass > 2010) {
            qualityFactor = Math.max(1, Math.min(10, middleQualityFactor));
        } else {
            qualityFactor = Math.max(1, Math.min(10, olderQualityFactor));
        }
    }
}
