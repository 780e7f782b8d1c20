package com.dranotia.mstwayfindingkit.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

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
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MistMapTest {
    static final String TOKEN = "PDEMO-INVITE-90F09B7F";
    static final String ORG = "90f09b7f-971a-47f5-a86d-c3ce5c0a9e8d";

    /** An Eddystone-UID advertisement of the org's beacon major/minor. */
    static ScanResult beacon(Application app, int major, int minor) {
        String frame = "0201060303aafe1716aafe00e7" + ORG.replace("-", "").substring(0, 20)
                + String.format("%02x%04x000000", major, minor) + "0000";
        byte[] b = new byte[frame.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(frame.substring(2 * i, 2 * i + 2), 16);
        BluetoothManager bm = app.getSystemService(BluetoothManager.class);
        return new ScanResult(bm.getAdapter().getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(b), -60, 0);
    }

    @Test
    public void withATokenTheSdksFloorImageAndLocationAreShownAndMarkersPlaced() throws Exception {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The device hears beacons 1 and 2 (three beams each), so the stand-in places it between them.
        List<ScanResult> heard = new ArrayList<>();
        for (int major = 1; major <= 2; major++) for (int minor = 1; minor <= 3; minor++) heard.add(beacon(app, major, minor));
        ShadowBluetoothLeScanner scanner = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner());
        Thread radio = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(500);
                    for (ScanCallback c : new ArrayList<>(scanner.getScanCallbacks())) for (ScanResult r : heard) c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
                }
            } catch (InterruptedException ignored) {
            }
        });
        radio.setDaemon(true);
        radio.start();

        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = screen.get();
        MistMap fragment = MistMap.newInstance(TOKEN);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        List<String> calls = new ArrayList<>();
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

        MapTests.waitFor(() -> calls.contains("added Ground floor"));
        radio.interrupt();
        assertEquals("updated Ground floor", calls.get(0));
        assertEquals("location 25.0,5.0", calls.get(1));
        ImageView image = activity.findViewById(R.id.floorplan_image);
        View dot = activity.findViewById(R.id.floorplan_bluedot);
        assertEquals(1f, dot.getAlpha(), 0);
        // The floor is 50 m by 30 m: (25, 5) is half way across, a sixth of the way down.
        assertEquals(image.getLeft() + image.getWidth() / 2f, dot.getX() + dot.getWidth() / 2f, 1);
        assertEquals(image.getTop() + image.getHeight() / 6f, dot.getY() + dot.getHeight() / 2f, 1);

        ImageView marker = new ImageView(activity);
        marker.setImageResource(R.drawable.bluedot);
        fragment.addCustomView(marker, new MistPoint(25.0, 15.0), "client_sdk");
        MapTests.waitFor(() -> fragment.isCustomViewAddedToMap("client_sdk") && marker.getWidth() > 0);
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) marker.getLayoutParams();
        assertEquals(image.getLeft() + image.getWidth() / 2 - marker.getWidth() / 2, at.leftMargin, 1);
        fragment.updateAssetsAndClientsLocation(0, 0, "client_sdk");
        assertEquals(Math.max(0, image.getLeft() - marker.getWidth() / 2), ((RelativeLayout.LayoutParams) marker.getLayoutParams()).leftMargin, 1);
        fragment.removeCustomView("client_sdk");
        assertFalse(fragment.isCustomViewAddedToMap("client_sdk"));
        screen.destroy();
    }
}
