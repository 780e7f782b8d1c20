/*
 * Level-tagged logging front end over android.util.Log. Each method hands tag and message to the
 * matching Log call and returns that call's result. A shared static flag, switched by
 * enableRemoteLogging and disableRemoteLogging, decides whether the verbose-to-error methods also
 * build a MistLogEvent stamped with the current time, while alarm builds one on every call.
 */
package com.dranotia.android.logging;

import android.content.Context;
import android.util.Log;

public class MistLog {

    /**
     * Level names that become the level field of each MistLogEvent built below.
     */
    public static final String ALARM = "ALARM";
    public static final String DEBUG = "DEBUG";
    public static final String ERROR = "ERROR";
    public static final String INFO = "INFO";
    public static final String VERBOSE = "VERBOSE";
    public static final String WARN = "WARN";

    /**
     * One process-wide value shared by all callers, read afresh on every v/d/i/w/e call.
     */
    private static boolean _remoteLoggingEnabled = false;

    public static boolean isRemoteLoggingEnabled() {
        return _remoteLoggingEnabled;
    }

    /**
     * Sets the flag, so from the next call on v/d/i/w/e also build an event.
     */
    public static void enableRemoteLogging(Context context, String sessionName) {
        _remoteLoggingEnabled = true;
    }

    public static void disableRemoteLogging() {
        _remoteLoggingEnabled = false;
    }

    // Alarm events are always recorded, regardless of the remote logging flag
    public static int a(String tag, String msg) {
        new MistLogEvent(ALARM, tag, msg);
        // Alarm has no Log priority of its own, so it goes out at error priority.
        return Log.e(tag, msg);
    }

    public static int v(String tag, String msg) {
        // The flag is read per call, so toggling it affects only later calls.
        if(_remoteLoggingEnabled) {
            new MistLogEvent(VERBOSE, tag, msg);
        }
        // Returns the result of Log.v, which is the number of bytes written.
        return Log.v(tag, msg);
    }

    public static int d(String tag, String msg) {
        if(_remoteLoggingEnabled) {
            new MistLogEvent(DEBUG, tag, msg);
        }
        return Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        if(_remoteLoggingEnabled) {
            new MistLogEvent(INFO, tag, msg);
        }
        return Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        if(_remoteLoggingEnabled) {
            new MistLogEvent(WARN, tag, msg);
        }
        return Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        if(_remoteLoggingEnabled) {
            new MistLogEvent(ERROR, tag, msg);
        }
        return Log.e(tag, msg);
    }
}
