/*
 * Polling and cross-thread helpers for the map fragment tests, which receive SDK callbacks on a
 * non-main thread.
 */
package com.dranotia.mstwayfindingkit.maps;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Helpers of the map fragment tests: the SDK's calls come from its own thread. */
final class MapTests {
    /** Runs the main looper, its clock going with real time, until done, for up to 20 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 20 ms give the 20 s limit, and the looper clock is advanced by the same
        // step as the real sleep.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Fails the test on timeout rather than returning a flag.
        assertTrue(done.getAsBoolean());
    }

    /** Calls the fragment from another thread, as the SDK does, then lets the main thread run. */
    static void fromSdk(Runnable call) throws InterruptedException {
        Thread sdk = new Thread(call);
        sdk.start();
        // Joining first ensures that everything the call posted is already queued before the main
        // looper idles.
        sdk.join();
        ShadowLooper.idleMainLooper();
    }
}
