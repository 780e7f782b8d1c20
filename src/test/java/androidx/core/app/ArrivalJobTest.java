/*
 * Runs the Nearby job service under Robolectric with a found-message intent and checks three
 * effects: a welcome notification naming the saved org, a Firebase arrival flag that is true and
 * then false five seconds later, and no second welcome or arrival when the same message comes
 * again. The org id saved in shared preferences chooses the database path that arrived reads.
 */
package androidx.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.dranotia.android.IndoorLocationManager;
import com.dranotia.mistexperience.main.MainActivity;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.Messages;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Job 3: the Nearby service, handed found messages as the system hands them, welcomes once. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalJobTest {

    /**
     * Reads the flag once at Org/<org>/help_needed/<device id>/isarrived; the listener writes into
     * a one-slot array because inner classes can only capture effectively final variables.
     */
    private Object arrived(Application app) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference("Org").child("arrival-org").child("help_needed")
                .child(IndoorLocationManager.getMistUUID(app)).child("isarrived").addListenerForSingleValueEvent(
                        new com.google.firebase.database.ValueEventListener() {
                            public void onDataChange(com.google.firebase.database.DataSnapshot s) { value[0] = s.getValue(); }
                            // On cancel the slot stays null, so the read returns null.
                            public void onCancelled(com.google.firebase.database.DatabaseError e) { }
                        });
        // Runs the queued main-looper tasks so the listener has fired before the slot is read.
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    @Test
    public void aFoundMessagePostsTheWelcomeOnceAndMarksTheArrivalForFiveSeconds() {
        Application app = RuntimeEnvironment.getApplication();
        // Both must be set before the service runs: the org id is the database path segment, and
        // the org name appears in the welcome text.
        SharedPrefsUtils.setCurrentOrgId(app, "arrival-org");
        SharedPrefsUtils.saveOrgName(app, "Demo Store");
        // setupService builds the service and runs its onCreate, so onHandleWork can be called
        // directly without the job scheduler.
        NearByJobIntentService service = Robolectric.setupService(com.dranotia.mistexperience.service.NearByJobIntentService.class);
        // The message goes under EXTRA_FOUND, the extra in which Nearby hands over a found
        // message.
        Intent found = new Intent().putExtra(Messages.EXTRA_FOUND, new Message(new byte[]{0x0A, -1}, "org"));

        service.onHandleWork(found);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The welcome is expected under notification id 99.
        Notification welcome = shadowOf(notifications).getNotification(99);
        assertEquals("Welcome to Demo Store", shadowOf(welcome).getContentText().toString());
        Intent open = shadowOf(welcome.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("openedByNotification", false));
        // assertEquals with Boolean true, so a missing flag (null) fails as well.
        assertEquals(true, arrived(app));

        // Moves the paused main looper's clock five seconds ahead so the delayed reset of the flag
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(false, arrived(app));

        // Clearing the notifications makes the count check below see only what the second call
        // posts.
        notifications.cancelAll();
        service.onHandleWork(found);
        assertEquals(0, shadowOf(notifications).size());
        // The flag stays false, so the repeated message marks no new arrival.
        assertEquals(false, arrived(app));
    }
}
