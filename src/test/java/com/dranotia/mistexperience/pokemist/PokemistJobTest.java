/*
 * Starts PokemistActivity with location and Bluetooth permissions granted and a saved SDK token.
 * It feeds the shadow BLE scanner six Eddystone-UID results from access points 1 and 2. Because
 * delivery goes through ScanCallbacks the activity registers, the test replays the results to each
 * callback while idling the main looper in real time. It ends once the user image shows and the
 * "Deals" label appears, then checks the pixel positions against a 1000 px, 20 px-per-metre map.
 */
package com.dranotia.mistexperience.pokemist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

/** Job 2: Pokemist, started as the experience menu starts it, shows the cloud's position and the beacons near it. */
@RunWith(RobolectricTestRunner.class)
public class PokemistJobTest {
    /**
     * Only the first 20 hex digits, with dashes removed, go into each beam.
     */
    static final String ORG = "90f09b7f-971a-47f5-a86d-c3ce5c0a9e8d";

    /** The Eddystone-UID beam (org namespace) of access point `major`, minor `minor`. */
    private static ScanResult beam(BluetoothAdapter adapter, int major, int minor) {
        // The format writes major as two hex digits and minor as four, then six zeros. Major 2 and
        // minor 3 give "020003000000".
        String hex = "0201060303aafe1716aafe00e7" + ORG.replace("-", "").substring(0, 20) + String.format("%02x%04x000000", major, minor) + "0000";
        // BigInteger drops leading zeros, so a "1" nibble is prefixed to keep every byte. The hex
        // has even length, so that nibble forms a lone leading byte 0x01, which copyOfRange then
        // strips.
        byte[] frame = new BigInteger("1" + hex, 16).toByteArray();
        // Every result shares one device address, an RSSI of -60 and timestamp 0.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(java.util.Arrays.copyOfRange(frame, 1, frame.length)), -60, 0);
    }

    /**
     * Returns the first direct child TextView whose text matches exactly, or null. Nested views
     * are not searched.
     */
    private static TextView label(ViewGroup map, String text) {
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i) instanceof TextView && text.equals(((TextView) map.getChildAt(i)).getText().toString())) return (TextView) map.getChildAt(i);
        }
        return null;
    }

    @Test
    public void theScreenShowsTheCloudsPositionOnTheMapWithTheBeaconsNearIt() throws Exception {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Robolectric.setupContentProvider(PicassoProvider.class);
        SharedPrefsUtils.saveSdkToken(app, "PDEMO-INVITE-90F09B7F");
        // The device hears access points 1 (5 m, 5 m) and 2 (45 m, 5 m) alike: it stands between them.
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        List<ScanResult> heard = new ArrayList<>();
        // Three minors for each access point gives six results, and both points are heard at the
        // same strength.
        for (int minor = 1; minor <= 3; minor++) {
            heard.add(beam(adapter, 1, minor));
            heard.add(beam(adapter, 2, minor));
        }
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        heard.forEach(scanner::addScanResult);

        ActivityController<PokemistActivity> screen = Robolectric.buildActivity(PokemistActivity.class, new Intent(app, PokemistActivity.class)).setup();
        ViewGroup map = screen.get().findViewById(R.id.pokemist_map);
        View user = screen.get().findViewById(R.id.img_user);
        // At most 300 rounds of 100 ms, about 30 s, ending once the user image is visible and the
        // "Deals" label exists.
        for (int i = 0; i < 300 && (user.getVisibility() != View.VISIBLE || label(map, "Deals") == null); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Every fifth round, including the first, replays all six results to each registered
            // callback. The callback list is copied so that changes during delivery do not break
            // the loop.
            if (i % 5 == 0) for (ScanCallback c : new ArrayList<>(scanner.getScanCallbacks())) heard.forEach(r -> c.onScanResult(1, r));
        }
        // The map (1000 px wide, 20 px a meter) spans the screen's width.
        float scale = map.getWidth() / 1000f;
        // 25 m × 20 px = 500 px and 5 m × 20 px = 100 px, each times the scale. A 500 px-wide map
        // gives scale 0.5, so the user's centre is expected at (250, 50) within 1 px.
        assertEquals(25 * 20 * scale, user.getX() + user.getWidth() / 2f, 1);
        assertEquals(5 * 20 * scale, user.getY() + user.getHeight() / 2f, 1);
        assertNotNull(label(map, "Welcome"));
        // The label's left edge, not its centre, sits at 850 px times the scale.
        assertEquals(850 * scale, label(map, "Deals").getX(), 1);
        screen.pause().stop().destroy();
    }
}
