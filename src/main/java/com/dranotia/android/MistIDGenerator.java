/*
 * Keeps one random UUID per app install in private SharedPreferences, creating it on first request
 * and returning the saved one afterwards; clearSavedUUID makes the next request create a new one.
 */
package com.dranotia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class MistIDGenerator {
    private static String key = "mist_uuid";
    private static String uuid;

    public static String getMistUUID(Context context) {
        // With a null context the preferences are not read and the cached uuid is returned, which
        // is null before any call with a context or after clearing.
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("mist", Context.MODE_PRIVATE);
            if (TextUtils.isEmpty(prefs.getString(key, ""))) {
                uuid = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, uuid);
                editor.apply();
            } else {
                uuid = prefs.getString(key, "");
            }
        }
        return uuid;
    }

    public static void clearSavedUUID(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("mist", Context.MODE_PRIVATE);
            if (!TextUtils.isEmpty(prefs.getString(key, ""))) {
                SharedPreferences.Editor editor = prefs.edit();
                // Writes an empty string instead of removing the key; getMistUUID treats empty as
                // absent and generates a fresh UUID.
                editor.putString(key, "");
                uuid = null;
                editor.apply();
            }
        }
    }
}
