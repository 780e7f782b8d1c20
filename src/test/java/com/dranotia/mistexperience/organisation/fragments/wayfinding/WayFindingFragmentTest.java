/*
 * Drives WayFindingFragment inside OrganisationActivity under Robolectric. Every test goes through
 * open, which seeds shared preferences, starts a BeaconRadio hearing two beacons, opens the
 * activity, clicks a drawer row and looks the fragment up by its TAG. The map kit, REST polling
 * and Firebase do their work on real threads, so waitFor alternates real sleeps with main-looper
 * idling and polls a condition rather than asserting at once. After each test, close releases the
 * radio, the activity and the FirebaseManager instance. Between these steps the tests check
 * markers, banners, dialogs, routes, web-page pans and the help-request round trip.
 */
package com.dranotia.mistexperience.organisation.fragments.wayfinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.android.BeaconRadio;
import com.dranotia.mistexperience.AppStart;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.firebase.FirebaseInteraction;
import com.dranotia.mistexperience.firebase.FirebaseManager;
import com.dranotia.mistexperience.firebase.FirebaseManagerTest;
import com.dranotia.mistexperience.model.FirebaseModel;
import com.dranotia.mistexperience.model.PersonaModel;
import com.dranotia.mistexperience.organisation.DemoOrg;
import com.dranotia.mistexperience.organisation.OrganisationActivity;
import com.dranotia.mistexperience.organisation.fragments.notification.NotificationFragment;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.zentario.jmapandroidsdk.rendering_engine.MapLayer;
import com.zentario.jmapandroidsdk.rendering_engine.Stage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;


/** The wayfinding screen as the organisation drawer opens it, against the stand-in cloud, REST API and Firebase. */
@RunWith(RobolectricTestRunner.class)
public class WayFindingFragmentTest {
    private static final String ORG = DemoOrg.ID;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(int) and released in close. Both stay null if a test fails before open assigns
     * them, which is why close checks them.
     */
    private BeaconRadio radio;
    private ActivityController<OrganisationActivity> screen;

    /** Runs the main looper with real time, as the SDK's threads do, until done. */
    private void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        // Runs at most seconds × 50 rounds of 20 ms, so seconds = 10 allows 500 rounds, about 10 s
        // of sleeping. It stops as soon as done returns true.
        for (int i = 0; i < seconds * 50 && !done.getAsBoolean(); i++) {
            // The real sleep lets background threads make progress. The looper call then advances
            // Robolectric's paused main clock by the same 20 ms, so posted and delayed main-thread
            // work keeps pace with them.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // Checks the condition once more, so a timeout fails the test here instead of returning
        // silently.
        assertTrue(done.getAsBoolean());
    }

    /** Opens the demo org and its Mist map item ("RequestForHelpMist") until the blue dot shows. */
    private WayFindingFragment open() throws Exception {
        // Opens drawer row 1, then waits up to 10 s for the blue dot view to exist and become
        // fully opaque.
        WayFindingFragment fragment = open(1);
        // The null check comes first because the dot view is absent until the map kit inflates it.
        // Without it, the alpha read would throw before the wait could retry.
        waitFor(() -> fragment.getView().findViewById(com.dranotia.mstwayfindingkit.R.id.floorplan_bluedot) != null
                && fragment.getView().findViewById(com.dranotia.mstwayfindingkit.R.id.floorplan_bluedot).getAlpha() == 1f, 10);
        return fragment;
    }

    /** Opens the demo org and the drawer's item at the position (1 Mist, 2 Zentario, 3 Micello map), hearing beacons 1 and 3. */
    private WayFindingFragment open(int item) throws Exception {
        AppStart.retrofitOnMainThread();
        DemoOrg.prefs(app);
        // The help flag and both asset toggles are written true before the activity is built, so
        // the screen reads them on its first start.
        SharedPrefsUtils.writeIfHelpNeeded(app, true);
        SharedPrefsUtils.setBleAssetsState(app, true);
        SharedPrefsUtils.setDiscoveredAssetsState(app, true);
        radio = new BeaconRadio(app);
        // The device hears beacons 1 and 3 of the org from here on, until a test calls hear again.
        radio.hear(ORG, 1, 3);
        screen = DemoOrg.open(app);
        // Robolectric gives the drawer list no real layout. It is measured and laid out by hand at
        // 1000 × 2000, otherwise findViewHolderForAdapterPosition returns null and the click
        // throws.
        RecyclerView menu = screen.get().findViewById(R.id.nav_screen).findViewById(R.id.recycler_notifications);
        menu.measure(0, 0);
        menu.layout(0, 0, 1000, 2000);
        menu.findViewHolderForAdapterPosition(item).itemView.performClick();
        // Lets the click's fragment transaction run, so findFragmentByTag can see the fragment.
        ShadowLooper.idleMainLooper();
        return (WayFindingFragment) screen.get().getSupportFragmentManager().findFragmentByTag(WayFindingFragment.TAG);
    }

    @After
    public void close() {
        // Releases in a fixed order: the radio, then the activity down to destroy, then
        // FirebaseManager.
        if (radio != null) radio.stop();
        if (screen != null) screen.pause().stop().destroy();
        FirebaseManager.destroy();
    }

    /**
     * Throws if the id is missing or the view is not a TextView; callers pass only TextView ids.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheMapOfTheSdksPositionWithTheBlueDotAndItsName() throws Exception {
        WayFindingFragment fragment = open();
        // The toolbar belongs to the activity, not the fragment, so it is read from the window's
        // decor view.
        assertEquals("Ground floor", text(screen.get().getWindow().getDecorView(), R.id.txt_toolbar));
        View dot = fragment.getView().findViewById(com.dranotia.mstwayfindingkit.R.id.floorplan_bluedot);
        assertEquals(View.VISIBLE, dot.getVisibility());
    }

    @Test
    public void restAssetsAndClientsAreMarkedAndGoWhenTheirToggleIsOff() throws Exception {
        WayFindingFragment fragment = open();
        // Two asset ids, one per asset kind. Later, toggle 0 must remove only the first of them.
        String ble = "a55e7000-0000-4000-8000-000000000004", discovered = "d15c0000-0000-4000-8000-000000000005";
        // The REST calls run every 30 s, the first before the map names the site.
        waitFor(() -> fragment.baseMap.isCustomViewAddedToMap(ble) && fragment.baseMap.isCustomViewAddedToMap(discovered)
                && fragment.baseMap.isCustomViewAddedToMap("YOUR_SDK_CLIENT_UUID_sdk"), 40);
        // Once placed (a post after its first layout), the asset stands 8 m across and 9.5 m down the 50 m by 30 m floor.
        View image = fragment.getView().findViewById(com.dranotia.mstwayfindingkit.R.id.floorplan_image);
        // A marker's margins place its top-left corner, so adding half its width and height gives
        // its centre. That centre must fall within 2 px of 8/50 across and 9.5/30 down the image.
        // For example, a 1000 px image at left 0 puts x at 160; a 40 px marker then needs
        // leftMargin near 140.
        waitFor(() -> {
            View marker = fragment.getView().findViewWithTag(ble);
            ViewGroup.MarginLayoutParams at = (ViewGroup.MarginLayoutParams) marker.getLayoutParams();
            return Math.abs(image.getLeft() + image.getWidth() * 8 / 50f - at.leftMargin - marker.getWidth() / 2f) <= 2
                    && Math.abs(image.getTop() + image.getHeight() * 9.5f / 30 - at.topMargin - marker.getHeight() / 2f) <= 2;
        }, 5);
        // The settings drawer reuses the recycler_notifications id, so the list is looked up under
        // settings_screen and laid out by hand, as in open.
        RecyclerView toggles = screen.get().findViewById(R.id.settings_screen).findViewById(R.id.recycler_notifications);
        toggles.measure(0, 0);
        toggles.layout(0, 0, 1000, 2000);
        toggles.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_toggle).performClick();
        // Asserted straight after the click with no wait, so removing the marker must happen
        // synchronously.
        assertFalse(fragment.baseMap.isCustomViewAddedToMap(ble));
        assertTrue(fragment.baseMap.isCustomViewAddedToMap(discovered));
    }

    @Test
    public void listsBeaconsNearestFirstAndShowsBannersBadgeAndNotifications() throws Exception {
        WayFindingFragment fragment = open();
        View view = fragment.getView();
        // Ranged again and again near "Welcome" while the map is up.
        waitFor(() -> view.findViewById(R.id.ll_vble).getVisibility() == View.VISIBLE, 10);
        assertEquals("Welcome to the Demo Store", text(view, R.id.vble_message));
        // img_info opens the beacon list, which again needs a manual measure and layout before its
        // children exist.
        view.findViewById(R.id.img_info).performClick();
        RecyclerView beacons = view.findViewById(R.id.rv_vBeacon_list);
        beacons.measure(0, 0);
        beacons.layout(0, 0, 1000, 2000);
        // Rows are ordered nearest first: Welcome at 2.5 m comes before Deals.
        assertEquals("Welcome", text(beacons.getChildAt(0), R.id.txt_vBeacon_name));
        assertEquals("2.5 m", text(beacons.getChildAt(0), R.id.txt_vBeacon_dist));
        assertEquals("Deals", text(beacons.getChildAt(1), R.id.txt_vBeacon_name));

        // Zone banners are off until the settings choose a frequency; this device then walks to the checkout.
        SharedPrefsUtils.setZoneNotificationNone(app, false);
        // Switches the heard beacons to 2 and 4, which moves the device towards the checkout zone.
        radio.hear(ORG, 2, 4);
        // Waits up to 40 s for both banners: the zone name and a new beacon message.
        waitFor(() -> text(view, R.id.zone_name).equals("Checkout") && text(view, R.id.vble_message).startsWith("Today"), 40);
        assertEquals("Welcome to Checkout", text(view, R.id.zone_message));
        // Slid down under the beacon banner, the zone banner shows whole.
        View zone = view.findViewById(R.id.ll_zone);
        // getGlobalVisibleRect returns false when nothing of the view shows. A visible height
        // equal to the full height means the zone banner is not clipped once it has slid by the
        // zone_distance dimension.
        Rect shown = new Rect();
        waitFor(() -> zone.getTranslationY() == app.getResources().getDimension(R.dimen.zone_distance)
                && zone.getGlobalVisibleRect(shown) && shown.height() == zone.getHeight(), 5);
        view.findViewById(R.id.img_notifi).performClick();
        ShadowLooper.idleMainLooper();
        // The notifications dialog lives in the fragment's child fragment manager, not the
        // activity's.
        DialogFragment notifications = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag(NotificationFragment.TAG);
        android.widget.ListAdapter list = ((AlertDialog) notifications.getDialog()).getListView().getAdapter();
        // Entries run oldest first, so the first beacon message leads and the zone message is
        // last. The badge shows the total count.
        assertEquals("Welcome to the Demo Store", list.getItem(0));
        assertEquals("Today's deals at the checkout", list.getItem(1));
        assertEquals("Welcome to Checkout", list.getItem(list.getCount() - 1));
        assertEquals(String.valueOf(list.getCount()), text(view, R.id.txt_view_count_notifi));
    }

    @Test
    public void aBeaconWithUrlAndMessageOpensTheBrowserAlertWhenItIsOn() throws Exception {
        open();
        // open() cleared the settings; the alert is switched on as the settings drawer does.
        SharedPrefsUtils.setBrowserAlertState(app, true);
        // Waits for an alert whose content holds the webView id, ignoring any earlier alert
        // without one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webView) != null, 10);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://www.vendor.example/", text(alert.getWindow().getDecorView(), R.id.txt_url));
        alert.findViewById(R.id.img_cancel).performClick();
        // The cancel button must dismiss the alert synchronously.
        assertFalse(alert.isShowing());
    }

    @Test
    public void theZentarioItemShowsTheVenueWithBannersAndRoutesToADestinationFound() throws Exception {
        // Row 2 is opened without open()'s blue-dot wait, because this map shows no blue dot.
        WayFindingFragment fragment = open(2);
        // A map without Zentario values is reported, not parsed.
        com.dranotia.android.MistMap bare = new com.dranotia.android.MistMap();
        bare.setId("bare");
        // A map carrying only an id must be logged under the BaseMapFragment tag rather than
        // parsed or thrown on.
        fragment.baseMap.onMapUpdated(bare);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("BaseMapFragment").stream().anyMatch(log -> log.msg.contains("Jmap config data missing")));

        View view = fragment.getView();
        Stage stage = view.findViewById(com.dranotia.mstwayfindingkit.R.id.stage);
        waitFor(() -> stage.getMapView().getCurrentMapDrawable() != null && view.findViewById(R.id.ll_vble).getVisibility() == View.VISIBLE, 20);
        // The map drawable shown first has id 1.
        assertEquals(1, stage.getMapView().getCurrentMapDrawable().getId());
        assertEquals("Welcome to the Demo Store", text(view, R.id.vble_message));

        // A tap on the search button reaches it, not the screen's controls.
        View search = view.findViewById(com.dranotia.mstwayfindingkit.R.id.search_iv);
        // The touch is sent through the decor view, 24 px inside the search icon's top-left
        // corner. Unlike performClick, this goes through dispatch and interception, so views lying
        // over the icon are tested. MotionEvent.obtain takes downTime 0, eventTime 0, action, x, y
        // and metaState 0.
        int[] at = new int[2];
        search.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            screen.get().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 24, at[1] + 24, 0));
        }
        ShadowLooper.idleMainLooper();
        ((TextView) view.findViewById(com.dranotia.mstwayfindingkit.R.id.destination_search)).setText("caf");
        // Typing "caf" must narrow the destination list to a single match before its row can be
        // clicked.
        RecyclerView list = view.findViewById(com.dranotia.mstwayfindingkit.R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null, 5);
        assertEquals("Cafe B", text(list.getChildAt(0), com.dranotia.mstwayfindingkit.R.id.destination_name));
        list.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, view.findViewById(com.dranotia.mstwayfindingkit.R.id.main_ll_navigation_route).getVisibility());
        // Choosing the destination draws exactly one route on the wayfind layer.
        assertEquals(1, stage.getMapView().getCurrentMapDrawable().getMapLayer(MapLayer.Layer_Wayfind).getWayfindDrawables().length);
        // Pauses the map view before close tears the activity down.
        stage.getMapView().pauseMap();
    }

    /** The latitude and longitude of the page's last pan to the user, or null. */
    private static double[] pan(AppStart.Page page) {
        // A null call means no pan has been made yet; waitFor polls for that.
        String call = page.call("javascript:map.panTo");
        if (call == null) return null;
        // Splitting on double quotes puts the quoted values at indexes 1 and 3. For example,
        // panTo("1.5","2.5") splits into [panTo(, 1.5, ",", 2.5, )]. Both values must be quoted,
        // or the index or the parse throws.
        String[] value = call.split("\"");
        return new double[]{Double.parseDouble(value[1]), Double.parseDouble(value[3])};
    }

    @Test
    @Config(shadows = AppStart.Page.class)
    public void theMicelloItemLoadsThePageOfTheMapsValuesAndPansToTheUserOnTheSite() throws Exception {
        // The AppStart.Page shadow set in @Config records what the WebView loads, so the test
        // reads the address and the JavaScript calls without rendering a page.
        WebView view = open(3).getView().findViewById(com.dranotia.mstwayfindingkit.R.id.webView);
        AppStart.Page page = Shadow.extract(view);
        // The expected address carries the map's id, level and key, plus the did and cs values.
        waitFor(() -> "https://indoor-maps.example/micellobeta.html?mapid=42&levelid=7&key=Pdemo-key&did=3&cs=false"
                .equals(page.address()), 20);
        // Between beacons 1 and 3 the user is on the site (between its corners), at the entrance side.
        waitFor(() -> pan(page) != null, 20);
        // first is kept so the later pan can be compared with this one.
        double[] first = pan(page);
        // Latitude must lie strictly between 37.33 and 37.33027, and longitude between -121.8903
        // and -121.8897.
        assertTrue(first[0] < 37.33027 && first[0] > 37.33 && first[1] > -121.8903 && first[1] < -121.8897);
        // Beacons 1 and 2 put the user further east, towards the checkout.
        radio.hear(ORG, 1, 2);
        // pan is not null here, because a pan was already recorded. Longitude must grow by more
        // than 0.0001 degrees.
        waitFor(() -> pan(page)[1] > first[1] + 0.0001, 20);
    }

    /**
     * Listens as a second device would, keeping only the latest list of help requests; the other
     * callbacks do nothing.
     */
    static class OtherDevice implements FirebaseInteraction {
        ArrayList<PersonaModel> requests = new ArrayList<>();

        public void onCustomerArrival(ArrayList<PersonaModel> arrived) {
        }

        public void onHelpRequest(ArrayList<PersonaModel> needHelp, ArrayList<PersonaModel> accepted) {
            // Replaces the list rather than appending, so size reflects the latest callback only.
            requests = needHelp;
        }

        public void onHelpAccepted(PersonaModel customer, PersonaModel associate) {
        }

        public void onHelpResolved(PersonaModel customer) {
        }
    }

    @Test
    public void aCustomersHelpRequestIsAcceptedAndResolvedByAnAssociate() throws Exception {
        WayFindingFragment fragment = open();
        // The UUID this device sends, which the associate must see and then accept.
        String me = com.dranotia.android.IndoorLocationManager.getMistUUID(app);
        // The associate's device: its own FirebaseManager on the org's help_needed node.
        FirebaseManagerTest.newDevice();
        FirebaseManager associate = FirebaseManager.getInstance(app);
        OtherDevice associateScreen = new OtherDevice();
        associate.setFirebaseInteraction(associateScreen);
        // Writes associate-1 as a non-customer named Jane under the org's help_needed node, so
        // acceptance can name her.
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("Org").child(ORG).child("help_needed")
                .child("associate-1").setValue(new FirebaseModel.Builder().name("Jane").isCustomer(false).build());

        // A second after the map shows, the screen writes its map info (needhelp false): the customer asks after that.
        long settled = System.currentTimeMillis() + 2000;
        // Sleeps past two seconds within a three-second budget, so the screen's own map-info write
        // lands before the request and does not overwrite it.
        waitFor(() -> System.currentTimeMillis() > settled, 3);
        fragment.getView().findViewById(R.id.img_prof).performClick();
        // The profile button opens a dialog; its send button posts the request.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_send).performClick();
        waitFor(() -> associateScreen.requests.size() == 1, 10);
        // Exactly one request arrives, and it carries this device's UUID.
        assertEquals(me, associateScreen.requests.get(0).getUuid());

        // Acceptance must add a marker keyed by the UUID with "_help" and show the associate's
        // name. Resolving the request must remove that marker.
        associate.acceptRequest(me, "associate-1");
        waitFor(() -> fragment.baseMap.isCustomViewAddedToMap(me + "_help"), 10);
        assertEquals("Jane has accepted your request.", text(fragment.getView(), R.id.txt_request));
        associate.didHelpResolved(me);
        waitFor(() -> !fragment.baseMap.isCustomViewAddedToMap(me + "_help"), 10);
    }
}
