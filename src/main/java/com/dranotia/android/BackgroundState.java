/*
 * Four constants, declared in the order Unknown, Resting, Transition, Sending.
 */
package com.dranotia.android;

/**
 * Send/rest cycle of the manager while the app is in the background.
 */
enum BackgroundState {
    Unknown,
    Resting,
    Transition,
    Sending
}
