/*
 * onStartJob starts the SDK in background mode with the saved token and returns true to hold the
 * job open. onStopJob disconnects the SDK and returns false, so the system does not reschedule the
 * stopped job.
 */
package com.dranotia.mistexperience.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.dranotia.android.AppMode;
import com.dranotia.mistexperience.selection_menu.marvis.MistManager;
import com.dranotia.mistexperience.util.SharedPrefsUtils;

/**
 * The background job that Utils.scheduleJob schedules: runs the SDK in background mode with the
 * saved token until Utils.stopScheduledJob cancels it.
 */
public class MistJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // No callbacks are passed, so no location or beacon updates reach this service.
        MistManager.newInstance(getApplicationContext()).init(SharedPrefsUtils.readSdkToken(this), null, AppMode.BACKGROUND, null);
        // The SDK keeps running until the job is cancelled.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        MistManager.newInstance(getApplicationContext()).disconnect();
        return false;
    }
}
