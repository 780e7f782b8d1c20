/*
 * Formats a Date as ISO 8601 in UTC with milliseconds; a fresh formatter per call shares no state
 * between threads.
 */
package com.dranotia.android;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MistTimeUtils {
    public static String DateToISO8601(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
