/*
 * Robolectric tests that drive UHHomeActivity through requesting help, accepting a request, the
 * customer history and the settings pages, and check results by reading them back from the
 * Firebase Realtime Database. Most tests start with open(), which resets shared preferences,
 * destroys the UHFirebaseManager instance, builds the activity and gives its home fragment a map
 * and a position. The helpers click views and then idle the main looper, so posted work and
 * database callbacks finish before any assertion reads state. Requests written through
 * UHFirebaseManager.getInstance come from outside the screen under test. Each test uses its own
 * org id, and stored() reads back under that org.
 */
package com.dranotia.mistexperience.uberHelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;

import com.dranotia.android.MistMap;
import com.dranotia.android.MistPoint;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.main.MainActivity;
import com.dranotia.mistexperience.uberHelp.UHFirebase.UHFirebaseManager;
import com.dranotia.mistexperience.uberHelp.uhmodel.RequestModel;
import com.dranotia.mistexperience.uberHelp.uhmodel.RequestValue;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

/** UHHomeActivity as MainFragment starts it; the test's UHFirebaseManager calls act as the other device. */
@RunWith(RobolectricTestRunner.class)
public class UHHomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(), so a test can recreate the activity and then reach the new instance through
     * screen.get().
     */
    private ActivityController<UHHomeActivity> screen;

    /**
     * ButterKnife's click debouncing is a static flag that a main-looper post turns back on; a test
     * that ended right after a click had that post cleared with its looper, so the flag is re-armed.
     */
    @Before
    public void rearmButterKnifeClicks() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the library has no field of this name,
        // so every test fails in setup rather than with a missed click.
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        // The null receiver is accepted because the field is static.
        enabled.setBoolean(null, true);
    }

    /**
     * Clearing the preference file first means each test sees only the values set here. The
     * customer and associate ids are stored under keys built from the org id, so they belong to
     * this org. destroy() runs after the org is set, so any manager the activity's setup obtains
     * is created with these preferences already in place.
     */
    private UHHomeActivity open(String org, boolean associate) {
        SharedPrefsUtils.init(app);
        SharedPrefsUtils.clearSharedPreferenceFile(app);
        SharedPrefsUtils.setCurrentOrgId(app, org);
        SharedPrefsUtils.setIsAssociate(app, associate, true);
        // Later assertions depend on these ids: the accept test expects fulfilled_by
        // "associate-1", and the history test counts only the requests whose customer is
        // "customer-1".
        SharedPrefsUtils.writeString(app, org + "_Customer", "customer-1");
        SharedPrefsUtils.writeString(app, org + "_Associate", "associate-1");
        SharedPrefsUtils.saveLoginFirstName(app, "Ann");
        // The settings test expects this name in the first row of the about list.
        SharedPrefsUtils.setDeviceName(app, "Store phone");
        UHFirebaseManager.destroy();
        screen = Robolectric.buildActivity(UHHomeActivity.class,
                new Intent(app, UHHomeActivity.class).putExtra("invitation_secret", "PDEMO-INVITE-90F09B7F")).setup();
        UHHomeActivity activity = screen.get();
        // The position the kit's map reports: 2 m, 3 m on a 20 px/m map.
        MistMap map = new MistMap();
        map.setId("map-1");
        map.setName("Ground floor");
        map.setPpm(20.0);
        // The 2 m by 3 m point at 20 px/m gives 2 × 20 = 40 and 3 × 20 = 60, the locx/locy and
        // associateLocx values the request and accept tests read back.
        activity.uhHomeFragment.onMapUpdated(map);
        activity.uhHomeFragment.onRelativeLocationUpdated(new MistPoint(2, 3));
        idle();
        return activity;
    }

    /**
     * Runs only tasks already due on the main looper, including Firebase listener callbacks, which
     * are delivered there. Posts delayed into the future stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling after the click lets the handler's posted work and any database callbacks finish
     * before the caller inspects views.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * Robolectric does not lay out a RecyclerView on its own, so no view holders exist until this
     * measure and layout pass. findViewHolderForAdapterPosition returns null for a position
     * outside the 1000 by 2000 area, and the dereference then throws. Laying out again on every
     * call makes the row reflect the adapter's latest data.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The cast also works for EditText and ToggleButton, because both are TextViews.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Gives the request key both to the model and inside its value, and uses "map-1", the map id
     * open() reports. It uses the created time twice and wraps the single help type in a mutable
     * list. These are the fields the list and history rows display and sort on.
     */
    private static RequestModel request(String key, long created, String customer, String status, String content) {
        return new RequestModel(key, new RequestValue("", "near the lift", "", "", created, 40, 60, 0, 0, customer, 600,
                "Ann", created, "map-1", key, "Ground floor", "", status, new ArrayList<>(Collections.singletonList(content))));
    }

    /**
     * The one-element array lets the anonymous listener hand its result out of an effectively
     * final local. The method returns null if the node is missing, since getValue yields null for
     * absent data, if the read is cancelled, or if the callback has not run by the end of idle().
     */
    private static RequestValue stored(String org, String key) {
        RequestValue[] value = new RequestValue[1];
        FirebaseDatabase.getInstance().getReference("Org").child(org).child("uber-help").child("requests").child(key)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        value[0] = snapshot.getValue(RequestValue.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        idle();
        return value[0];
    }

    /**
     * Throws a NullPointerException if the click did not add the fragment under its TAG. The
     * second call in a test reopens the dialog so it can show what the pending request holds.
     */
    private static View requestDialog(UHHomeActivity activity) {
        click(activity.uhHomeFragment.getView(), R.id.btn_request_help);
        return ((UHCreateRequestFragment) activity.uhHomeFragment.getChildFragmentManager()
                .findFragmentByTag(UHCreateRequestFragment.TAG)).getView();
    }

    @Test
    public void aCustomersRequestIsStoredAndItsPendingChoicesComeBack() {
        UHHomeActivity activity = open("uh-create", false);
        View dialog = requestDialog(activity);
        // Opening the help-type menu and picking the assist entry sets the content that is stored
        // as "Assistance".
        click(dialog, R.id.txt_menu);
        click(dialog, R.id.txt_assist);
        ((EditText) dialog.findViewById(R.id.edt_special_inst)).setText("by the door");
        click(dialog, R.id.btn_send);

        // The pending request id kept in preferences is the database key of the request just sent.
        String key = SharedPrefsUtils.getPendingRequest(activity);
        RequestValue sent = stored("uh-create", key);
        assertEquals("OPEN", sent.getStatus());
        assertEquals("Assistance", sent.getContent().get(0));
        assertEquals("by the door", sent.getNotes());
        assertEquals(40, sent.getLocx(), 0);
        assertEquals(60, sent.getLocy(), 0);

        // The reopened dialog must be filled from the pending request, not start blank.
        View again = requestDialog(activity);
        assertEquals("Assistance", text(again, R.id.txt_menu));
        assertEquals("by the door", text(again, R.id.edt_special_inst));
    }

    @Test
    public void aPendingRequestSentAgainKeepsItsHelpType() {
        UHHomeActivity activity = open("uh-resend", false);
        View dialog = requestDialog(activity);
        click(dialog, R.id.txt_menu);
        click(dialog, R.id.txt_assist);
        click(dialog, R.id.btn_send);

        // Sending again from the reopened dialog without touching the menu writes under the same
        // pending key, and the stored help type must still be "Assistance".
        click(requestDialog(activity), R.id.btn_send);
        assertEquals("Assistance", stored("uh-resend", SharedPrefsUtils.getPendingRequest(activity)).getContent().get(0));
    }

    @Test
    public void anAssociateAcceptsAnOpenRequestAndOneTakenByAnotherSaysSo() {
        UHHomeActivity activity = open("uh-accept", true);
        // Acts as the customer's device, writing requests into the same org that the associate's
        // screen is listening to.
        UHFirebaseManager customer = UHFirebaseManager.getInstance(app);
        customer.createHelpRequest(request("r1", 100, "customer-1", "OPEN", "Wheelchair"));
        customer.createHelpRequest(request("r2", 200, "customer-2", "OPEN", "Assistance"));
        idle();
        RecyclerView list = activity.findViewById(R.id.recycler_requests);
        assertEquals(2, list.getAdapter().getItemCount());
        // Rows run newest first, so r2 (created 200) is row 0 and r1 (created 100) is row 1. The
        // click below therefore opens r1.
        assertEquals("Assistance", text(row(list, 0), R.id.txt_request_detail));

        row(list, 1).performClick();
        idle();
        // The accept button belongs to the request detail shown in frame_main, not to the list
        // row.
        click(activity.findViewById(R.id.frame_main), R.id.btn_accept);
        RequestValue accepted = stored("uh-accept", "r1");
        assertEquals("INPROGRESS", accepted.getStatus());
        assertEquals("associate-1", accepted.getFulfilled_by());
        // 40 is the associate's own x position from open(), 2 m × 20 px/m, now written onto the
        // request.
        assertEquals(40, accepted.getAssociateLocx(), 0);
        assertEquals("Going to Ann", text(activity.uhHomeFragment.getView(), R.id.txt_uh_status));
        assertEquals(0, activity.viewPager.getCurrentItem());
        // After r1 is accepted, only r2 is still open and listed.
        assertEquals(1, list.getAdapter().getItemCount());

        row(list, 0).performClick();
        idle();
        // Another associate takes r2 while this one has it open, so the update arrives as a
        // database change and not as a click here.
        RequestModel takenElsewhere = request("r2", 200, "customer-2", "INPROGRESS", "Assistance");
        takenElsewhere.getValue().setFulfilled_by("associate-2");
        customer.updateRequestStateToFirebase(takenElsewhere);
        idle();
        Dialog taken = ShadowDialog.getLatestDialog();
        assertTrue(taken.isShowing());
        // text() searches under a parent view, so the dialog's root view is passed in.
        assertEquals(app.getString(R.string.request_already_taken), text(taken.findViewById(R.id.txt_message).getRootView(), R.id.txt_message));
    }

    @Test
    public void anAssociatesRequestsStayListedWhenTheScreenIsRecreated() {
        open("uh-recreate", true);
        UHFirebaseManager.getInstance(app).createHelpRequest(request("r1", 100, "customer-1", "OPEN", "Wheelchair"));
        idle();
        // Recreation builds a new activity and fragment, so the list has to be fetched again
        // through screen.get().
        screen.recreate();
        idle();
        assertTrue(screen.get().uhHomeFragment.isAdded());
        RecyclerView list = screen.get().findViewById(R.id.recycler_requests);
        assertEquals(1, list.getAdapter().getItemCount());
        int[] changes = new int[1];
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() { changes[0]++; }
        });
        UHFirebaseManager.getInstance(app).createHelpRequest(request("r2", 200, "customer-2", "OPEN", "Assistance"));
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        // The observer counts only onChanged, which full-data notifications trigger. A count of
        // two would mean one database write notified the adapter twice.
        assertEquals(1, changes[0]);
    }

    @Test
    public void theCustomersHistoryListsOwnRequestsNewestFirstWithTheirState() {
        // The manager is destroyed and the org set before getInstance, so these writes go under
        // "uh-history". open() destroys it again later, but the stored requests remain.
        UHFirebaseManager.destroy();
        SharedPrefsUtils.init(app);
        SharedPrefsUtils.setCurrentOrgId(app, "uh-history");
        UHFirebaseManager device = UHFirebaseManager.getInstance(app);
        device.createHelpRequest(request("h1", 100, "customer-1", "INPROGRESS", "Wheelchair"));
        device.createHelpRequest(request("h2", 300, "customer-1", "OPEN", "Assistance"));
        device.createHelpRequest(request("h3", 200, "customer-9", "OPEN", "Wheelchair"));
        idle();

        UHHomeActivity activity = open("uh-history", false);
        RecyclerView history = activity.findViewById(R.id.recycler_history);
        // h3 belongs to "customer-9", so only h1 and h2 are listed. h2 (created 300) comes before
        // h1 (created 100).
        assertEquals(2, history.getAdapter().getItemCount());
        assertEquals("Assistance", text(row(history, 0), R.id.txt_request_name));
        assertEquals("OPEN", text(row(history, 0), R.id.txt_request_detail));
        assertEquals("INPROGRESS", text(row(history, 1), R.id.txt_request_detail));
    }

    @Test
    public void settingsStoreTheTogglesShowTheDeviceAndLeadBackToTheOrgList() {
        UHHomeActivity activity = open("uh-settings", true);
        RecyclerView settings = activity.findViewById(R.id.recycler_uh_settings);
        assertEquals(app.getString(R.string.show_customers), text(row(settings, 0), R.id.txt_item_name));
        // Shown by default; the toggle hides them.
        assertTrue(((ToggleButton) row(settings, 0).findViewById(R.id.btn_toggle)).isChecked());
        // Clicking the checked toggle turns it off, and the preference is written at once.
        click(row(settings, 0), R.id.btn_toggle);
        assertFalse(SharedPrefsUtils.getShowCustomers(app));
        RecyclerView about = activity.findViewById(R.id.recycler_uh_about);
        // This is the device name that open() stored.
        assertEquals("Store phone", text(row(about, 0), R.id.txt_item_name));

        // A row the list reuses for another shows that row's own state: BLE assets, off.
        UHGlobalSettingsAdapter adapter = (UHGlobalSettingsAdapter) settings.getAdapter();
        RecyclerView.ViewHolder reused = settings.findViewHolderForAdapterPosition(1);
        adapter.onBindViewHolder(reused, 2);
        assertFalse(((ToggleButton) reused.itemView.findViewById(R.id.btn_toggle)).isChecked());
        // The browser alert turned off elsewhere, while the last row made is "show associates", leaves that on.
        adapter.onBindViewHolder(adapter.createViewHolder(settings, 0), 1);
        adapter.updateBrowserToggle();
        assertTrue(SharedPrefsUtils.getShowAssociates(app));

        // The org-selection row is found through the view pager that holds the settings page.
        click(activity.findViewById(R.id.uh_view_pager), R.id.txt_select_org);
        // Robolectric records started activities instead of launching them. This returns null if
        // nothing was started, and the next line would then throw.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(UHSettingsFragment.TAG, next.getStringExtra("from"));
        assertTrue(activity.isFinishing());
    }
}
