/*
 * Tests OrganisationActivity under Robolectric. open() first resets prefs and grants
 * BLUETOOTH_CONNECT. It then names the Bluetooth adapter, stores that device name, the org and
 * several flags, and launches the activity with content, scheme and persona JSON read from the
 * demo org's files. Each test drives views by id and then checks prefs, started intents, dialogs,
 * or the org's help_needed node in Firebase. row() forces a RecyclerView layout so that its view
 * holders exist. presence() reads this device's help_needed entry once. Each step is followed by
 * an idle of the main looper so the work it posted has run before anything is asserted.
 */
package com.dranotia.mistexperience.organisation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dranotia.android.IndoorLocationManager;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.main.MainActivity;
import com.dranotia.mistexperience.model.contentjson.ContentJson;
import com.dranotia.mistexperience.model.personajson.PersonaJson;
import com.dranotia.mistexperience.model.schemejson.SchemeJson;
import com.dranotia.mistexperience.organisation.fragments.home.HomeFragment;
import com.dranotia.mistexperience.organisation.fragments.profile.ProfileFragment;
import com.dranotia.mistexperience.selection_menu.SelectionActivity;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.dranotia.mistexperience.util.Utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.time.Duration;
import java.util.Map;

/** OrganisationActivity opened with the demo org's files, as SelectionActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class OrganisationActivityTest {
    /**
     * Must equal the demo org's folder name under stubs/server and is also stored as the current
     * org id, so the files and prefs agree.
     */
    private static final String ORG = "90f09b7f-971a-47f5-a86d-c3ce5c0a9e8d";
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads one of the demo org's JSON files into the given type. A missing file surfaces as an
     * IOException from the test.
     */
    private static <T> T demo(String file, Class<T> type) throws IOException {
        try (Reader reader = new FileReader("stubs/server/content/orgs/" + ORG + "/" + file)) {
            return new Gson().fromJson(reader, type);
        }
    }

    private OrganisationActivity open(ContentJson content) throws IOException {
        SharedPrefsUtils.init(app);
        SharedPrefsUtils.clearSharedPreferenceFile(app);
        // The grant comes before the Bluetooth adapter calls below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Tests expect "Store phone" both in the About list and as the presence name, so this
        // adapter name is the device name the whole class checks against.
        BluetoothAdapter.getDefaultAdapter().setName("Store phone");
        // Runs after setName, so the stored device name is the new adapter name.
        SharedPrefsUtils.setDeviceName(app, Utils.getDeviceName(app));
        SharedPrefsUtils.setCurrentOrgId(app, ORG);
        SharedPrefsUtils.saveOrgName(app, "Demo Store");
        SharedPrefsUtils.setIsHelpIdAdded(app, true);
        SharedPrefsUtils.setIsEMEnabled(app, true);
        SharedPrefsUtils.writeBoolean(app, "DEBUG_MODE", true);
        Intent intent = new Intent(app, OrganisationActivity.class).putExtra("env", "P")
                .putExtra("invitation_secret", "PSECRET").putExtra("invitation_name", "Demo")
                // Without a content JSON the org's other files are missing too.
                .putExtra("content_json", content).putExtra("scheme_json", content == null ? null : demo("scheme.json", SchemeJson.class))
                .putExtra("persona_json", demo("persona.json", PersonaJson.class)).putExtra("experience_type", "mist-help");
        // Only the activity is kept. The controller is dropped, so the activity is never paused or
        // destroyed by the test.
        OrganisationActivity activity = Robolectric.buildActivity(OrganisationActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs only the main-looper tasks that are already due; it does not move the looper clock
     * forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs. The layout to 1000×2000 px then attaches the
     * children, so findViewHolderForAdapterPosition finds a holder. A position whose row falls
     * outside that area has no holder, and the dereference throws NullPointerException.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * A one-element array holds the result because the anonymous listener can only capture
     * effectively final locals. The result is null when the node is empty or the listener was not
     * called during idle(), and callers then fail when they call get on it.
     */
    private static Map<?, ?> presence(Context context) {
        Object[] value = new Object[1];
        // The node is keyed by the Mist UUID of this device, so only this device's presence is
        // read.
        FirebaseDatabase.getInstance().getReference("Org").child(ORG).child("help_needed")
                .child(IndoorLocationManager.getMistUUID(context)).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        value[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        idle();
        return (Map<?, ?>) value[0];
    }

    /**
     * The toolbar colour is the value taken from scheme.json. The carousel has two pages. The 3.8
     * s sleep is wall-clock time, not looper time, and only after it and an idle is the pager
     * expected to have moved from page 0 to page 1.
     */
    @Test
    public void showsOrgNameSchemeColoursAndSlidingHomeCarousel() throws Exception {
        OrganisationActivity activity = open(demo("content.json", ContentJson.class));
        assertEquals("Demo Store", text(activity.getWindow().getDecorView(), R.id.txt_toolbar));
        assertEquals(Color.parseColor("#0F2548"), ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG));
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.indicator));
        Thread.sleep(3800);
        idle();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void drawerListsContentMenuAndOpensItsScreens() throws Exception {
        OrganisationActivity activity = open(demo("content.json", ContentJson.class));
        RecyclerView menu = activity.findViewById(R.id.nav_screen).findViewById(R.id.recycler_notifications);
        // content.json yields six drawer rows; row 1 is Wayfinding.
        assertEquals(6, menu.getAdapter().getItemCount());
        assertEquals("Wayfinding", text(row(menu, 1), R.id.txt_nav_item));
        row(menu, 4).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // 50 frames of 20 ms, about 1 s of looper time. computeScroll is called after each frame
        // to step the drawer's animation, which is assumed to end open on the END side.
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        // Tapping the first row afterwards brings back the home fragment, found by
        // HomeFragment.TAG.
        row(menu, 0).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG));
    }

    /**
     * Without content JSON, the drawer falls back to four fixed rows. Row 3 reads "Select
     * profile", and row 0's icon is created from the homeviewcontroller drawable.
     */
    @Test
    public void drawerHasDefaultItemsWithIconsWithoutContentJson() throws Exception {
        OrganisationActivity activity = open(null);
        RecyclerView menu = activity.findViewById(R.id.nav_screen).findViewById(R.id.recycler_notifications);
        assertEquals(4, menu.getAdapter().getItemCount());
        assertEquals("Select profile", text(row(menu, 3), R.id.txt_nav_item));
        ImageView icon = row(menu, 0).findViewById(R.id.img_nav_item);
        assertEquals(R.drawable.homeviewcontroller, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /**
     * Each dialog is fetched as the latest AlertDialog right after its row is clicked. "None" sets
     * the vBLE flag. "Custom" opens a second dialog whose seek bar value 45 is stored and shown as
     * "45 secs". Reset is checked through Firebase: needhelp becomes false. Experience menu starts
     * SelectionActivity and passes the content back. Select org starts MainActivity and finishes
     * this activity.
     */
    @Test
    public void settingsStoreFrequenciesTogglesAndLeave() throws Exception {
        OrganisationActivity activity = open(demo("content.json", ContentJson.class));
        View settings = activity.findViewById(R.id.settings_screen);
        settings.findViewById(R.id.ll_vble_notification).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_none).performClick();
        assertTrue(SharedPrefsUtils.getVbleNotificationsNone(app));
        settings.findViewById(R.id.ll_zone_notification).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_custom).performClick();
        AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) custom.findViewById(R.id.seek_bar)).setProgress(45);
        custom.findViewById(R.id.btn_ok).performClick();
        assertEquals(45, SharedPrefsUtils.getCustomZoneNotificationValue(app));
        assertEquals("45 secs", text(settings, R.id.txt_zone_state));

        RecyclerView toggles = settings.findViewById(R.id.recycler_notifications);
        // The first toggle row controls BLE assets; clicking it turns that pref on.
        row(toggles, 0).findViewById(R.id.btn_toggle).performClick();
        assertTrue(SharedPrefsUtils.getBleAssetsState(app));
        RecyclerView about = settings.findViewById(R.id.recycler_about);
        assertEquals("Store phone", text(row(about, 0), R.id.txt_item_name));
        // The second About row shows this device's Mist UUID, prefixed with "MistUUID: ".
        assertEquals("MistUUID: " + IndoorLocationManager.getMistUUID(app), text(row(about, 1), R.id.txt_item_name));

        settings.findViewById(R.id.txt_reset).performClick();
        idle();
        assertEquals(false, presence(app).get("needhelp"));
        settings.findViewById(R.id.txt_experience_menu).performClick();
        idle();
        Intent selection = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectionActivity.class.getName(), selection.getComponent().getClassName());
        assertNotNull(selection.getSerializableExtra("content_json"));
        settings.findViewById(R.id.txt_select_org).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * NATIVE graphics are needed so TextView.getLineCount reflects real text measurement. The menu
     * JSON lists three entries, but only two show until an associate profile is chosen, after
     * which three show.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void choosingProfileStoresItAndSwitchesToAssociate() throws Exception {
        ContentJson content = new Gson().fromJson("{\"org\":\"Demo Store\",\"menu\":[{\"id\":\"HomeViewController\",\"display_name\":\"Home\"},"
                + "{\"id\":\"AssociateInventory\",\"display_name\":\"Inventory\"},{\"id\":\"ProfileSelectionViewController\",\"display_name\":\"Profile\"}]}",
                ContentJson.class);
        OrganisationActivity activity = open(content);
        RecyclerView menu = activity.findViewById(R.id.nav_screen).findViewById(R.id.recycler_notifications);
        assertEquals(2, menu.getAdapter().getItemCount());
        row(menu, 1).performClick();
        idle();
        ProfileFragment profiles = (ProfileFragment) activity.getSupportFragmentManager().findFragmentByTag(ProfileFragment.TAG);
        ViewPager pager = profiles.getView().findViewById(R.id.viewPager);
        // The default offscreen limit of 1 creates only pages 0 and 1 while page 0 shows. A limit
        // of 2 also creates page 2, so all three profiles are children of the pager.
        pager.setOffscreenPageLimit(2);
        idle();
        StringBuilder shown = new StringBuilder();
        // For every profile page, the name and both buttons are read. A label that wraps onto more
        // than one line is tagged " (squeezed) ", and the expected string contains no tags.
        for (int i = 0; i < pager.getChildCount(); i++) for (int id : new int[]{R.id.txt_profile_name, R.id.btn_customer, R.id.btn_associate}) {
            TextView text = pager.getChildAt(i).findViewById(id);
            shown.append(text.getText()).append(text.getLineCount() == 1 ? " " : " (squeezed) ");
        }
        assertEquals("Jane Customer Associate John Customer Associate Mike Customer Associate ", shown.toString());
        // Choosing "Associate" on the first page, Jane, stores the profile and the associate flag.
        // It also writes isCustomer false and Jane's name into this device's presence.
        pager.getChildAt(0).findViewById(R.id.btn_associate).performClick();
        idle();
        assertTrue(SharedPrefsUtils.getProfile(app).contains("Jane"));
        assertTrue(SharedPrefsUtils.isAssociate(app));
        assertEquals(false, presence(app).get("isCustomer"));
        assertEquals("Jane", presence(app).get("name"));
        assertEquals(3, menu.getAdapter().getItemCount());
        // The third row is Jane's profile entry, with her picture as the icon.
        ImageView icon = row(menu, 2).findViewById(R.id.img_nav_item);
        assertEquals(R.drawable.jane, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /**
     * Opening alone writes presence: the device name as name, and isCustomer true, since no
     * associate profile was chosen.
     */
    @Test
    public void openingWritesPresenceUnderTheOrg() throws Exception {
        open(demo("content.json", ContentJson.class));
        Map<?, ?> presence = presence(app);
        assertEquals("Store phone", presence.get("name"));
        assertEquals(true, presence.get("isCustomer"));
    }
}
