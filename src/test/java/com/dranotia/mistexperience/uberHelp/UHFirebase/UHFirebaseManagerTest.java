/*
 * Runs UHFirebaseManager against the Firebase database under Robolectric and observes it only
 * through the EventBus events that Screens records. The steps must happen in order. First a
 * request is created and its RequestModel event read back. That model is then changed as an
 * accepting associate would change it and written again. Last, the history is read as a HashMap
 * event and converted back with Jackson. The singleton is destroyed before and after the test so
 * that no instance or listener from another test reaches this one.
 */
package com.dranotia.mistexperience.uberHelp.UHFirebase;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dranotia.mistexperience.uberHelp.uhmodel.RequestModel;
import com.dranotia.mistexperience.uberHelp.uhmodel.RequestValue;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UHFirebaseManagerTest {
    /** Subscribes as UHRequestAcceptedFragment (RequestModel) and UHHistoryFragment (HashMap) do. */
    public static class Screens {
        /**
         * Events are appended in arrival order, so index 0 is the creation and index 1 the accept.
         */
        final List<RequestModel> updates = new ArrayList<>();
        /**
         * Only the latest history map is kept, and it stays null until one arrives.
         */
        HashMap<String, Object> history;

        @Subscribe
        public void onCustomerRequestUpdated(RequestModel requestModel) {
            updates.add(requestModel);
        }

        @Subscribe
        public void updateRequestsHistory(HashMap<String, Object> requestsMap) {
            history = requestsMap;
        }
    }

    @Test
    public void requestCreatedByACustomerIsAcceptedAndReadBackAsHistory() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefsUtils.init(app);
        // The prefs are initialised and the org is set before the manager instance is created.
        SharedPrefsUtils.setCurrentOrgId(app, "uh-org");
        Screens screens = new Screens();
        EventBus.getDefault().register(screens);
        // Clears any manager left over from another test, so getInstance builds a new one.
        UHFirebaseManager.destroy();
        UHFirebaseManager manager = UHFirebaseManager.getInstance(app);
        try {
            RequestValue open = new RequestValue("", "by gate 4", "", "", 100, 1.5, 2.5, 0, 0, "customer-1", 600, "Ann",
                    100, "map-1", "r1", "Hall", "", "OPEN", new ArrayList<>(Collections.singletonList("Wheelchair")));
            manager.createHelpRequest(new RequestModel("r1", open));
            // Pending callbacks run only when the main looper idles, so each step idles before
            // asserting.
            ShadowLooper.idleMainLooper();
            assertEquals(1, screens.updates.size());
            RequestModel seen = screens.updates.get(0);
            assertEquals("r1", seen.getKey());
            assertEquals("Wheelchair", seen.getValue().getContent().get(0));

            // The associate's accept, as UHRequestAcceptedFragment makes it.
            seen.getValue().setFulfilled_by("associate-1");
            seen.getValue().setStatus("INPROGRESS");
            seen.getValue().setAssociateLocx(7.5);
            // Writing the changed model back must raise a second event, and the unchanged notes
            // show that the other fields come back intact.
            manager.updateRequestStateToFirebase(seen);
            ShadowLooper.idleMainLooper();
            assertEquals(2, screens.updates.size());
            RequestValue accepted = screens.updates.get(1).getValue();
            assertEquals("INPROGRESS", accepted.getStatus());
            assertEquals("associate-1", accepted.getFulfilled_by());
            assertEquals("by gate 4", accepted.getNotes());

            manager.readHistoricalRequests();
            ShadowLooper.idleMainLooper();
            // History entries arrive as untyped maps keyed by request key, and convertValue turns
            // the r1 entry back into a RequestValue.
            RequestValue stored = new ObjectMapper().convertValue(screens.history.get("r1"), RequestValue.class);
            assertEquals("customer-1", stored.getCreated_by());
            // A delta of 0 requires the stored associate position to equal exactly 7.5.
            assertEquals(7.5, stored.getAssociateLocx(), 0);
        } finally {
            EventBus.getDefault().unregister(screens);
            // Listeners are removed before the singleton is destroyed, and this runs even when an
            // assertion fails.
            manager.destroyListeners();
            UHFirebaseManager.destroy();
        }
    }
}
