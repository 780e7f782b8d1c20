/*
 * Immutable bundle of an app mode, a battery usage, a background flag and send and rest durations,
 * exposed only through getters. The short constructor fixes background work off and both durations
 * at 0. Both constructors overwrite the battery-usage default, so a null argument stays null.
 */
package com.dranotia.android.model;

import com.dranotia.android.AppMode;
import com.dranotia.android.BatteryUsage;

public class AppModeParams {
    private AppMode mAppMode;
    private boolean mShouldWorkInBackground = false;
    private double mSendDuration = 0;
    private double mRestDuration = 0;
    private BatteryUsage mBatteryUsage = BatteryUsage.MEDIUM_BATTERY_USAGE_MEDIUM_ACCURACY;

    /**
     * Same as the long constructor called with false, 0 and 0.
     */
    public AppModeParams(AppMode mAppMode, BatteryUsage mBatteryUsage) {
        this.mAppMode = mAppMode;
        this.mBatteryUsage = mBatteryUsage;
        this.mShouldWorkInBackground = false;
        this.mSendDuration = 0;
        this.mRestDuration = 0;
    }

    public AppModeParams(AppMode mAppMode, BatteryUsage mBatteryUsage, boolean mShouldWorkInBackground, double mSendDuration, double mRestDuration) {
        this.mAppMode = mAppMode;
        this.mShouldWorkInBackground = mShouldWorkInBackground;
        // Durations are stored as given, with no range check, so negative values pass through.
        this.mSendDuration = mSendDuration;
        this.mRestDuration = mRestDuration;
        this.mBatteryUsage = mBatteryUsage;
    }

    public AppMode getAppMode() {
        return mAppMode;
    }

    public boolean isShouldWorkInBackground() {
        return mShouldWorkInBackground;
    }

    public double getSendDuration() {
        return mSendDuration;
    }

    public double getRestDuration() {
        return mRestDuration;
    }

    public BatteryUsage getBatteryUsage() {
        return mBatteryUsage;
    }
}
