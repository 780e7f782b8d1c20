/*
 * Runs once per process before any activity starts, so the preferences are already open when a
 * screen first uses them.
 */
package com.dranotia.mistexperience;

import android.app.Application;

import com.dranotia.mistexperience.util.SharedPrefsUtils;

/**
 * The app's Application: opens the shared preferences that every SharedPrefsUtils call reads.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPrefsUtils.init(this);
    }
}
