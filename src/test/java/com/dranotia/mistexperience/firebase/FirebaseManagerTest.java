/*
 * Drives FirebaseManager through a full help-request round trip, and through teardown, with two
 * manager instances alive in one Robolectric process. Screen records whatever callbacks a manager
 * delivers. becomeDevice clears the singleton and sets a new client UUID, so the next getInstance
 * builds the other device. Every write is followed by a simulated second of main-looper time, so
 * listener callbacks have run before the assertions look at a Screen. The org id and the associate
 * flag live in shared preferences that both devices read, so flipping the flag between steps
 * changes which role the following callbacks are checked under.
 */
package com.dranotia.mistexperience.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.dranotia.android.utils.SharedPrefUtils;
import com.dranotia.mistexperience.model.FirebaseModel;
import com.dranotia.mistexperience.model.PersonaModel;
import com.dranotia.mistexperience.util.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Two devices in one process: each FirebaseManager.getInstance after becomeDevice is a new device
 * listening on the same help_needed node; the SDK's client UUID and the associate flag say which
 * device the writes and checks run as.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseManagerTest {
    /**
     * Each field keeps only the latest callback value. helpRequests is replaced by the helpers
     * list, not appended to, so a size of 1 means one delivery listed exactly one requester.
     */
    static class Screen implements FirebaseInteraction {
        ArrayList<PersonaModel> helpRequests = new ArrayList<>();
        /**
         * These stay null until the matching callback fires, which is what lets the test assert
         * that no resolve has arrived yet.
         */
        PersonaModel accepted, acceptedBy, resolved;

        public void onCustomerArrival(ArrayList<PersonaModel> clientInDatabase) {
        }

        public void onHelpRequest(ArrayList<PersonaModel> helpers, ArrayList<PersonaModel> personas) {
            helpRequests = helpers;
        }

        public void onHelpAccepted(PersonaModel requester, PersonaModel helper) {
            accepted = requester;
            acceptedBy = helper;
        }

        public void onHelpResolved(PersonaModel requester) {
            resolved = requester;
        }
    }

    /** Drops the singleton without destroy(), which would detach the earlier device's listener. */
    public static void newDevice() throws Exception {
        // Reflection writes null into the static field, so the next getInstance constructs a fresh
        // manager while the old object keeps running untouched.
        Field instance = FirebaseManager.class.getDeclaredField("firebaseManager");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void becomeDevice(Application app, String uuid) throws Exception {
        newDevice();
        // Init has to run before setClientUUID so the write lands in this application's
        // preferences, and the UUID is set before getInstance so the new manager is built as that
        // device.
        SharedPrefUtils.INSTANCE.init(app);
        SharedPrefUtils.INSTANCE.setClientUUID(uuid);
    }

    @Test
    public void helpRequestReachesTheAssociateWhoseAcceptAndResolveReachTheCustomer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // SharedPrefsUtils must be initialised before the org id is written; both devices then
        // share the org "help-org".
        SharedPrefsUtils.init(app);
        SharedPrefsUtils.setCurrentOrgId(app, "help-org");
        becomeDevice(app, "associate-1");
        FirebaseManager associate = FirebaseManager.getInstance(app);
        Screen associateScreen = new Screen();
        associate.setFirebaseInteraction(associateScreen);
        // From here until it is flipped after the accept, the shared flag says associate, which is
        // the role the incoming help request is checked under.
        SharedPrefsUtils.setIsAssociate(app, true, false);

        becomeDevice(app, "customer-1");
        FirebaseManager customer = FirebaseManager.getInstance(app);
        Screen customerScreen = new Screen();
        customer.setFirebaseInteraction(customerScreen);
        // The associate is already listening on the same node, so this write reaches
        // associateScreen once the looper runs.
        customer.requestHelp(new FirebaseModel.Builder().name("Ann").needhelp(true).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, associateScreen.helpRequests.size());
        // The requester's uuid is the customer's client UUID; the FirebaseModel built above
        // carries only a name and the needhelp flag.
        assertEquals("customer-1", associateScreen.helpRequests.get(0).getUuid());

        // The requester's uuid comes first and the helper's second; swapping them would invert the
        // accepted/acceptedBy checks below.
        associate.acceptRequest("customer-1", "associate-1");
        // The flag is switched to customer before idling, so the acceptance is delivered and
        // checked in the customer role.
        SharedPrefsUtils.setIsAssociate(app, false, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("customer-1", customerScreen.accepted.getUuid());
        assertEquals("associate-1", customerScreen.acceptedBy.getUuid());
        // Accepting alone must not report a resolve.
        assertNull(customerScreen.resolved);

        // Resolving is keyed only by the requester's uuid.
        associate.didHelpResolved("customer-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("customer-1", customerScreen.resolved.getUuid());
        // Tears down the current singleton, which is the customer's manager, so the next test does
        // not inherit it.
        FirebaseManager.destroy();
    }

    @Test
    public void aDestroyedManagerNoLongerReportsHelpRequests() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefsUtils.init(app);
        SharedPrefsUtils.setCurrentOrgId(app, "left-org");
        becomeDevice(app, "associate-1");
        SharedPrefsUtils.setIsAssociate(app, true, false);
        Screen leftScreen = new Screen();
        FirebaseManager.getInstance(app).setFirebaseInteraction(leftScreen);
        // Unlike newDevice, destroy() runs here on the associate's manager, and the rest of the
        // test checks that it stopped listening.
        FirebaseManager.destroy();

        becomeDevice(app, "customer-1");
        // The request is written by a new customer manager into the same org the destroyed
        // associate had watched.
        FirebaseManager.getInstance(app).requestHelp(new FirebaseModel.Builder().name("Ann").needhelp(true).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // leftScreen still holds the empty list it started with, meaning no onHelpRequest reached
        // the destroyed manager's interaction.
        assertTrue(leftScreen.helpRequests.isEmpty());
        FirebaseManager.destroy();
    }
}
