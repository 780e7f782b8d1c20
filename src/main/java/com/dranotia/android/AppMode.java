/*
 * Two constants only, so any switch on it has two branches.
 */
package com.dranotia.android;

/**
 * Whether the app runs in the foreground or the background; chooses the scan and send cycle.
 */
public enum AppMode {
    FOREGROUND,
    BACKGROUND
}
