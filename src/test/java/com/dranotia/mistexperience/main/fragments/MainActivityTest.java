/*
 * Starts MainActivity with Robolectric and works its org list from the outside: showing enrolled
 * orgs, enrolling from a scanned invitation, opening and swiping away an org, unlocking debug
 * mode, showing the privacy page and reacting to network loss. Every test starts from wiped
 * preferences and granted permissions. Where a test needs an enrolled org it seeds preferences
 * directly, then drives the UI through clicks and fake scanner results. Steps that finish on the
 * main thread only need idle; work that completes off it is waited for with waitFor, which keeps
 * idling until a condition holds or 20 seconds pass.
 */
package com.dranotia.mistexperience.main.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.main.MainActivity;
import com.dranotia.mistexperience.main.fragments.model.OrgModel;
import com.dranotia.mistexperience.model.contentjson.ContentJson;
import com.dranotia.mistexperience.selection_menu.SelectionActivity;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.google.gson.Gson;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ContentStandIn;

/** The org list's jobs, through MainActivity as the app starts it, against the cloud and content stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * ORG_ID is the org whose files the download test expects on disk; TOKEN is the invitation
     * secret stored with seeded orgs and placed at the end of scanned invitation URLs.
     */
    static final String ORG_ID = "90f09b7f-971a-47f5-a86d-c3ce5c0a9e8d";
    static final String TOKEN = "PDEMO-INVITE-90F09B7F";
    private Application app;

    @Before
    public void setUp() throws Exception {
        ContentStandIn.start();
        app = RuntimeEnvironment.getApplication();
        // ButterKnife's click debouncing is static: a click at the end of an earlier test can leave it off.
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
        // Preferences are wiped so org lists, saved orgs and the debug flag from an earlier test
        // cannot leak in.
        SharedPrefsUtils.clearSharedPreferenceFile(app);
        // Granted up front so the activity runs without permission requests.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Test
    public void listShowsEnrolledOrgsUnderTheirCloudAndHidesEmptyClouds() {
        // STAG_GCP_LIST is a JSON array of org names. With two names here and nothing in the
        // production list, only the staging header is visible and the second row reads Lab.
        SharedPrefsUtils.writeString(app, "STAG_GCP_LIST", "[\"Demo Store\",\"Lab\"]");
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_gcp_stag).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_prod).getVisibility());
        RecyclerView list = activity.findViewById(R.id.list_gcp_stag);
        assertEquals("Lab", ((TextView) list.getChildAt(1)).getText().toString());
    }

    @Test
    public void scannedInvitationEnrolsTheOrgIntoItsCloudsList() {
        MainActivity activity = start();
        scan(activity, "https://invite.example/i/" + TOKEN);
        RecyclerView list = activity.findViewById(R.id.list_prod);
        // Enrolment finishes off the main thread, so a plain idle would not be enough here.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Demo Store", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_prod).getVisibility());
    }

    @Test
    public void scannedTextThatIsNoUrlIsIgnoredAndARefusedTokenShowsTheDialog() {
        MainActivity activity = start();
        // Bare token text is not a URL, so no dialog appears.
        scan(activity, TOKEN);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A token the server refuses ends in the cannot_enroll dialog and leaves the production
        // header hidden.
        scan(activity, "https://invite.example/i/PNO-SUCH-INVITE");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_message);
        assertEquals(app.getString(R.string.cannot_enroll), message.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_prod).getVisibility());
    }

    @Test
    public void openingAnOrgDownloadsItsFilesThenStartsSelection() {
        enrolled(ORG_ID);
        // Version 2 is the downloaded content, and persona.json under PRODUCTION/<org id> shows
        // where downloaded files are saved.
        assertEquals("2", ((ContentJson) open().getSerializableExtra("content_json")).getVersion());
        assertTrue(new File(app.getFilesDir(), "PRODUCTION/" + ORG_ID + "/persona.json").isFile());
    }

    @Test
    public void openingAnOrgTheHostLacksUsesTheBundledFiles() {
        // For an org the content host has no files for, SelectionActivity still starts, using the
        // version 1 content bundled with the app.
        enrolled("00000000-0000-0000-0000-000000000000");
        Intent next = open();
        assertEquals("1", ((ContentJson) next.getSerializableExtra("content_json")).getVersion());
        // The invitation secret saved in the OrgModel is carried in the intent.
        assertEquals(TOKEN, next.getStringExtra("invitation_secret"));
    }

    @Test
    public void swipingAnOrgLeftDeletesItAndItsFiles() {
        enrolled(ORG_ID);
        File dir = new File(app.getFilesDir(), "PRODUCTION/" + ORG_ID);
        // The directory is created beforehand so its removal can be asserted.
        dir.mkdirs();
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.list_prod);
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
        // The fragment's callback is called directly rather than through a touch gesture; LEFT is
        // the direction that deletes.
        fragment.prodItemTouchHelperCallback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_prod).getVisibility());
        // PROD_LIST is rewritten as an empty JSON array rather than removed.
        assertEquals("[]", SharedPrefsUtils.readString(app, "PROD_LIST"));
        assertFalse(dir.exists());
    }

    @Test
    public void fourLogoTapsAndThePasswordSwitchDebugModeOnAndAWrongOneOff() {
        MainActivity activity = start();
        assertEquals(app.getString(R.string.enabled_debug_mode), unlock(activity, app.getString(R.string.Bfriday)));
        assertTrue(SharedPrefsUtils.isDebugEnabled(app));
        // The looper is advanced two seconds between the two unlock rounds, so timed main-thread
        // work from the first round has run out.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // Any other password switches debug off rather than leaving it unchanged.
        assertEquals(app.getString(R.string.disabled_debug_mode), unlock(activity, "friday"));
        assertFalse(SharedPrefsUtils.isDebugEnabled(app));
    }

    @Test
    public void policyOpensThePrivacyPage() {
        start().findViewById(R.id.txt_policy).performClick();
        idle();
        WebView page = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webView);
        assertEquals("https://www.vendor.example/us/en/privacy-policy/", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void losingTheNetworkShowsTheDialog() {
        start();
        // Sets both wifi and mobile to disconnected and broadcasts the change, so the dialog is
        // already showing when it is read.
        network(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Tapping txt_ok dismisses the dialog.
        dialog.findViewById(R.id.txt_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anInvitationScannedAfterANotificationOpensTheScannedOrg() {
        // The notification's extras name a different invitation; the test checks that the scanned
        // one wins.
        Intent notification = new Intent(app, MainActivity.class).putExtra("openedByNotification", true)
                .putExtra("invitationSecret", "PGONE-INVITE").putExtra("invitationName", "Gone Store");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, notification).setup().get();
        idle();
        network(true);
        scan(activity, "https://invite.example/i/" + TOKEN);
        // Popping the scanner intent leaves the queue holding only what enrolment starts, which
        // peekNextStartedActivity then waits for.
        shadowOf(activity).getNextStartedActivity(); // the scanner
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The name comes from the scanned token's org, not "Gone Store" from the notification.
        assertEquals("Demo Store", shadowOf(activity).getNextStartedActivity().getStringExtra("invitation_name"));
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume to visible; idle then runs
        // the work those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private void enrolled(String orgId) {
        // An enrolled org is stored twice: its name in the PROD_LIST array, and its OrgModel as
        // JSON under that name as the key.
        SharedPrefsUtils.writeString(app, "PROD_LIST", "[\"Demo Store\"]");
        SharedPrefsUtils.writeString(app, "Demo Store", new Gson().toJson(new OrgModel("Demo Store", orgId, "P", TOKEN)));
    }

    /** Taps the org row with the network up and returns the activity the app starts. */
    private Intent open() {
        MainActivity activity = start();
        // The network is brought up only after start, so the row click finds it connected.
        network(true);
        ((RecyclerView) activity.findViewById(R.id.list_prod)).getChildAt(0).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectionActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Taps Enroll and answers the scanner activity with the scanned text. */
    private void scan(MainActivity activity, String text) {
        activity.findViewById(R.id.btn_enroll).performClick();
        idle();
        // This assumes the Enroll click started an activity for result. The started intent is
        // popped, then answered with RESULT_OK and the text under SCAN_RESULT, the way the scanner
        // would reply.
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        idle();
    }

    /** Taps the logo four times, enters the password and returns the message shown. */
    private String unlock(MainActivity activity, String password) {
        // Four taps open the password dialog; with fewer, getLatestAlertDialog would return null
        // or an older dialog.
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.img_logo).performClick();
            idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edt_Password)).setText(password);
        dialog.findViewById(R.id.btn_enter).performClick();
        idle();
        // The message is read from the Material snackbar's text view in the activity.
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private void network(boolean up) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Both network types get the same state, so when the network is down no fallback
        // connection is left.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                    up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
        // The broadcast lets the app's connectivity receiver see the change, and idle delivers it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks and the stand-ins answer meanwhile). */
    static void waitFor(BooleanSupplier condition) {
        // A 20-second wall-clock limit; the 20 ms sleep between idles gives background threads
        // time to post their results, because idle only runs main-looper tasks.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
