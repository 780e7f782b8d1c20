/*
 * Calls MSTOrgCredentialsManager.enrollDeviceWithToken after StandIn.start() and checks the
 * callback: a known token yields the org id, a secret with the expected prefix and the environment
 * with no error, and an unknown one yields no secret and the error text.
 */
package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

import static org.robolectric.Shadows.shadowOf;

/** Job 1: enrolling with an invitation token, as MistManager.init does, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentJobTest {

    static String[] enroll(String token) throws InterruptedException {
        StandIn.start();
        // Slots hold name, org id, secret, error and environment, in the callback's argument
        // order.
        String[] got = new String[5];
        MSTOrgCredentialsManager.enrollDeviceWithToken(RuntimeEnvironment.getApplication(), token,
                (name, orgId, secret, error, env) -> {
                    got[0] = name; got[1] = orgId; got[2] = secret; got[3] = error; got[4] = env;
                });
        // Up to 200 rounds of 50 ms, about 10 s, running main-looper tasks each round; a filled
        // environment slot marks the callback as done.
        for (int i = 0; i < 200 && got[4] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got;
    }

    @Test
    public void aKnownTokenGivesTheOrgSecretAndAnUnknownOneAnError() throws Exception {
        String[] ok = enroll("PDEMO-INVITE-90F09B7F");
        assertEquals("90f09b7f-971a-47f5-a86d-c3ce5c0a9e8d", ok[1]);
        assertTrue(ok[2].startsWith("fd9dac05"));
        assertNull(ok[3]);
        assertEquals("P", ok[4]);
        // A fresh array per call, so no value from the first enrolment carries over.
        String[] bad = enroll("PNO-SUCH-TOKEN");
        assertNull(bad[2]);
        assertEquals("Request failed", bad[3]);
    }
}
