package com.dranotia.mstwayfindingkit.maps;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Helpers of the map fragment tests: the SDK's calls come from its own thread. */
final class MapTests {
    /** Runs the main looper (its clock stays) until done, for up to 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Calls the fragment from another thread, as the SDK does, then lets the main thread run. */
    static void fromSdk(Runnable call) throws InterruptedException {
        Thread sdk = new Thread(call);
        sdk.start();
        sdk.join();
        ShadowLooper.idleMainLooper();
    }
}
