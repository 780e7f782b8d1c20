/*
 * Two Robolectric tests drive the MistMap fragment inside a bare FragmentActivity and check where
 * its views land on the floor image. The first hears beacons through BeaconRadio and records the
 * fragment's wayfinding callbacks in order. It then checks the blue dot and a custom marker
 * against the image bounds. The second hands the fragment a floor directly through onMapUpdated
 * and places a marker before any location exists.
 */
package com.dranotia.mstwayfindingkit.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.dranotia.android.BeaconRadio;
import com.dranotia.android.ErrorType;
import com.dranotia.android.MistPoint;
import com.dranotia.android.MistVirtualBeacon;
import com.dranotia.android.MistZone;
import com.dranotia.mstwayfindingkit.R;
import com.dranotia.mstwayfindingkit.listeners.MSTWayfindingListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MistMapTest {
    /**
     * TOKEN reaches the fragment through MistMap.newInstance; ORG is the first argument to
     * radio.hear.
     */
    static final String TOKEN = "PDEMO-INVITE-90F09B7F";
    static final String ORG = "90f09b7f-971a-47f5-a86d-c3ce5c0a9e8d";

    @Test
    public void withATokenTheSdksFloorImageAndLocationAreShownAndMarkersPlaced() throws Exception {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        // The permissions go on the shadow application before the fragment exists, so any check
        // the fragment makes while starting already sees them granted.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        // The device hears beacons 1 and 2 (three beams each), so the stand-in places it between them.
        BeaconRadio radio = new BeaconRadio(app);
        radio.hear(ORG, 1, 2);

        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = screen.get();
        MistMap fragment = MistMap.newInstance(TOKEN);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Entries land in arrival order, and the index checks below rely on that order.
        List<String> calls = new ArrayList<>();
        // Only map, location and error callbacks are recorded; the rest are no-ops. Any error adds
        // an "error <type>" entry, which would shift the indices checked below.
        fragment.setMstWayfindingListener(new MSTWayfindingListener() {
            public void onRelativeLocationUpdated(MistPoint p) { calls.add("location " + p.getX() + "," + p.getY()); }
            public void onMapAdded(com.dranotia.android.MistMap map) { calls.add("added " + map.getName()); }
            public void onMapUpdated(com.dranotia.android.MistMap map) { calls.add("updated " + map.getName()); }
            public void onVirtualBeaconListUpdated(MistVirtualBeacon[] beacons) { }
            public void didEnterZone(MistZone zone) { }
            public void didExitZone(MistZone zone) { }
            public void didRangeVirtualBeacon(MistVirtualBeacon beacon) { }
            public void onError(ErrorType type, String data) { calls.add("error " + type); }
        });

        // Waiting on the added callback means every earlier callback is already in the list.
        MapTests.waitFor(() -> calls.contains("added Ground floor"));
        radio.stop();
        // The floor is reported as updated before it is reported as added, and the first location
        // falls between those two calls.
        assertEquals("updated Ground floor", calls.get(0));
        assertEquals("location 25.0,5.0", calls.get(1));
        ImageView image = activity.findViewById(R.id.floorplan_image);
        View dot = activity.findViewById(R.id.floorplan_bluedot);
        // An alpha of 1 means the dot is fully shown, not faded out.
        assertEquals(1f, dot.getAlpha(), 0);
        // The floor is 50 m by 30 m: (25, 5) is half way across, a sixth of the way down.
        assertEquals(image.getLeft() + image.getWidth() / 2f, dot.getX() + dot.getWidth() / 2f, 1);
        // The dot's vertical centre should be at image top plus height / 6, because 5 m of a 30 m
        // floor is one sixth; both axes allow one pixel of rounding.
        assertEquals(image.getTop() + image.getHeight() / 6f, dot.getY() + dot.getHeight() / 2f, 1);

        ImageView marker = new ImageView(activity);
        marker.setImageResource(R.drawable.bluedot);
        // (25, 15) on the 50 m by 30 m floor is the centre of the image.
        fragment.addCustomView(marker, new MistPoint(25.0, 15.0), "client_sdk");
        // Width is 0 until the marker has been laid out, so the test waits for a real width as
        // well as for registration.
        MapTests.waitFor(() -> fragment.isCustomViewAddedToMap("client_sdk") && marker.getWidth() > 0);
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) marker.getLayoutParams();
        // The left margin puts the marker's centre on the image's horizontal centre: image left +
        // width/2 − marker width/2, in integer pixels, within 1.
        assertEquals(image.getLeft() + image.getWidth() / 2 - marker.getWidth() / 2, at.leftMargin, 1);
        fragment.updateAssetsAndClientsLocation(0, 0, "client_sdk");
        // Moving to (0, 0) centres the marker on the image's left edge. The expected margin is
        // clamped at 0, so with the image at left 0 and a 20 px marker it is max(0, −10) = 0.
        assertEquals(Math.max(0, image.getLeft() - marker.getWidth() / 2), ((RelativeLayout.LayoutParams) marker.getLayoutParams()).leftMargin, 1);
        fragment.removeCustomView("client_sdk");
        // Removal is checked at once, without waiting, so it is expected to take effect
        // synchronously.
        assertFalse(fragment.isCustomViewAddedToMap("client_sdk"));
        screen.destroy();
    }

    @Test
    public void aMarkerIsPlacedOnTheLoadedFloorBeforeAnyLocationArrives() throws Exception {
        StandIn.start();
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = screen.get();
        // No token is given, and no radio is set up; the floor arrives only through the
        // onMapUpdated call below.
        MistMap fragment = MistMap.newInstance("");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        com.dranotia.android.MistMap floor = new com.dranotia.android.MistMap();
        floor.setId("9f2e598b-8ef2-4653-9a8f-15ee9360c7c9");
        floor.setUrl("https://api.cloud.example/stand-in/maps/9f2e598b-8ef2-4653-9a8f-15ee9360c7c9.png");
        floor.setPpm(20.0);
        floor.setWidthM(50.0);
        floor.setHeightM(30.0);
        // The floor is pushed straight into the fragment's SDK listener method, as the first test
        // receives it from the SDK.
        MapTests.fromSdk(() -> fragment.onMapUpdated(floor));
        ImageView image = activity.findViewById(R.id.floorplan_image);
        // The image needs both its drawable and a layout before marker positions relative to it
        // mean anything.
        MapTests.waitFor(() -> image.getDrawable() != null && image.getWidth() > 0);

        ImageView marker = new ImageView(activity);
        marker.setImageResource(R.drawable.bluedot);
        fragment.addCustomView(marker, new MistPoint(25.0, 15.0), "bin");
        MapTests.waitFor(() -> fragment.isCustomViewAddedToMap("bin") && marker.getWidth() > 0);
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) marker.getLayoutParams();
        // With no location ever delivered, the marker is still centred horizontally on the floor
        // (25 of 50 m), using the same formula as the first test.
        assertEquals(image.getLeft() + image.getWidth() / 2 - marker.getWidth() / 2, at.leftMargin, 1);
        screen.destroy();
    }
}
