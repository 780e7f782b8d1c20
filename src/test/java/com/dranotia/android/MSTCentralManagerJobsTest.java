/*
 * Drives a real MSTCentralManager end to end. start() brings up StandIn, grants the permissions,
 * wires the recording listeners and starts the manager, then spawns a thread that plays the radio
 * and feeds every registered scan callback the same four adverts each round. Tests wait on the
 * recorded callbacks by name, and stop() ends both the radio thread and the manager. The advert
 * builders are static so JavaSdkRulesTest can parse the same Eddystone advert.
 */
package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.dranotia.android.model.AppModeParams;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.Marvis;
import standin.StandIn;

/**
 * The engine's jobs against the stand-in cloud, joined as MistManager.connect joins them, with
 * the demo store's beacons heard through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class MSTCentralManagerJobsTest {
    /**
     * Serves as the org id, as the iBeacon proximity UUID and, without dashes, as the source of
     * the Eddystone namespace.
     */
    static final String ORG = "90f09b7f-971a-47f5-a86d-c3ce5c0a9e8d";
    static final String SECRET = "fd92efe7d1bbcb04a6df6991c4a6c8949ca09b9185aef7760bb2c6ed86544230";
    /**
     * The map id expected in onMapUpdated; SITE is the site passed to the RF survey calls.
     */
    static final String MAP = "9f2e598b-8ef2-4653-9a8f-15ee9360c7c9";
    static final String SITE = "86c39281-e8cb-4d0f-9c60-ef0f537a174d";

    /**
     * Records the listener callbacks by method name; tests await them, count them and read their
     * arguments.
     */
    private Calls calls;
    private MSTCentralManager manager;
    private ShadowBluetoothLeScanner scanner;
    /**
     * Volatile because stop() clears it on the test thread while the radio thread reads it each
     * round.
     */
    private volatile boolean inRange;
    /**
     * Set by a test before start() so the run begins with Bluetooth off.
     */
    private boolean bluetoothOffAtStart;

    /**
     * Builds an advert of ORG with the given major and minor 1, stamped with the device clock so
     * it reads as just heard after SystemClock.sleep moves that clock.
     */
    static ScanResult iBeacon(int major, int rssi) {
        UUID uuid = UUID.fromString(ORG);
        ByteBuffer b = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) 1).put((byte) -59);
        return new ScanResult(null, ScanRecord.parseFromBytes(b.array()), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** The org's Eddystone UID of beacon major 1, minor 1, which the sites search goes by. */
    static ScanResult eddystone() {
        // The leading hex "1" makes toByteArray return 17 bytes, byte 0 being just that 1, so
        // copying bytes 1 to 16 writes the 10-byte namespace and 6-byte instance with any leading
        // zero bytes kept; the last two of the 31 bytes stay zero.
        ByteBuffer b = ByteBuffer.allocate(31).put(new byte[]{2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE, 23, 0x16, (byte) 0xAA, (byte) 0xFE, 0, -20})
                .put(new java.math.BigInteger("1" + ORG.replace("-", "").substring(0, 20) + "010001000000", 16).toByteArray(), 1, 16);
        return new ScanResult(null, ScanRecord.parseFromBytes(b.array()), -50, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Order matters here: StandIn and the permissions come before the manager exists, the
     * listeners and settings come before manager.start(), and the radio thread starts last.
     */
    private void start(boolean location) {
        StandIn.start();
        calls = new Calls();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // Wi-Fi scans report no access points, so no Wi-Fi readings are heard.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        // Taken before the optional disable below, so the radio thread has a scanner shadow even
        // when the test starts with Bluetooth off.
        scanner = shadowOf(adapter.getBluetoothLeScanner());
        if (bluetoothOffAtStart) {
            // Bluetooth off, and the device's "Bluetooth scanning" setting off too.
            shadowOf(adapter).setBleScanAlwaysAvailable(false);
            adapter.disable();
        }
        manager = new MSTCentralManager(app, ORG, SECRET);
        manager.setMSTCentralManagerListener(calls.listener(MSTCentralManagerListener.class));
        manager.setMSTCentralManagerDebugListener(calls.listener(MSTCentralManagerDebugListener.class));
        manager.setEnvironment("P");
        // Only the Marvis test passes false; these settings go in before manager.start().
        if (!location) {
            manager.disableLocation();
            manager.setMarvisSendInterval(1000);
            manager.setMarvisPassiveTestInterval(500);
            manager.setMarvisMaxSavedResultsSizeInKB(1024L);
        }
        manager.start();
        // Near the entrance: AP-1 loud, AP-5 (centre) and AP-2 (checkout) fainter, every 100 ms.
        inRange = true;
        new Thread(() -> {
            while (inRange) {
                // The callback list is read anew each round, so a scan registered later, as after
                // Bluetooth is enabled, starts hearing the adverts at once.
                for (ScanResult r : new ScanResult[]{iBeacon(1, -50), iBeacon(5, -70), iBeacon(2, -80), eddystone()}) {
                    for (ScanCallback cb : scanner.getScanCallbacks()) cb.onScanResult(ScanSettingsAllMatches, r);
                }
                // Robolectric's SystemClock.sleep only moves the device clock, so each round is 100 ms
                // of device time (the engine's timers run fast); the real 1 ms pause keeps the radio
                // from filling the scanner's queue faster than the engine reads it.
                SystemClock.sleep(100);
                // An interrupt ends the thread; otherwise it runs until inRange is cleared.
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
    }

    /**
     * The value of ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
     */
    private static final int ScanSettingsAllMatches = 1;

    @After
    public void stop() {
        // Ends the radio thread after its current round; manager is still null if start() failed
        // before creating it.
        inRange = false;
        if (manager != null) manager.stop();
    }

    /**
     * Waits for the first update that is neither null nor at the map origin's longitude, which
     * skips a fix placed at the origin.
     */
    private LatLng location() throws InterruptedException {
        return (LatLng) calls.await("onLocationUpdated", a -> a[0] != null && ((LatLng) a[0]).longitude != -121.8903)[0];
    }

    @Test
    public void mapAndLocationComeFromTheBeaconsHeardAndStopEndsThem() throws Exception {
        start(true);
        MSTMap map = (MSTMap) calls.await("onMapUpdated", a -> true)[0];
        assertEquals(MAP, map.getMapId());
        assertEquals(new LatLng(37.33027, -121.8903), map.getMapOrigin());
        // The stand-in's RSSI-weighted centroid: 7.885 m east and 5.884 m south of the origin.
        LatLng at = location();
        // The 1e-9 tolerance makes these five-decimal values exact.
        assertEquals(37.33022, at.latitude, 1e-9);
        assertEquals(-121.89021, at.longitude, 1e-9);
        manager.stop();
        // The first idle lets updates already under way arrive; after that the count must not grow
        // over three more seconds, and no scan may stay active.
        calls.idle(1500);
        int seen = calls.of("onLocationUpdated").size();
        calls.idle(3000);
        assertEquals(seen, calls.of("onLocationUpdated").size());
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void bluetoothTurnedOnAfterStartIsScanned() throws Exception {
        bluetoothOffAtStart = true;
        start(true);
        // Lets the manager start and run for a while with the adapter off; location() then waits
        // for a fix from the beacons heard after enabling.
        calls.idle(1500);
        ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        location();
    }

    @Test
    public void virtualBeaconsOfTheMapAreListedAndRangedNearby() throws Exception {
        start(true);
        MSTVirtualBeacon[] list = (MSTVirtualBeacon[]) calls.await("onVirtualBeaconListUpdated", a -> ((Object[]) a[0]).length > 0)[0];
        assertEquals("Welcome", list[0].getName());
        assertEquals(2, list.length);
        // Ranges the UUID of the first listed beacon; the wait below skips callbacks whose list is
        // null or empty.
        manager.startRangingBeaconsInRegion(new MSTBeaconRegion(list[0].getUUID(), "store"), calls.listener(MistRangeNotifier.class));
        // The client stands 9.1 m from "Welcome" (in range) and 34 m from "Deals".
        List<?> ranged = (List<?>) calls.await("didRangeBeaconsInRegion", a -> a[0] != null && !((List<?>) a[0]).isEmpty())[0];
        MSTBeacon beacon = (MSTBeacon) ranged.get(0);
        assertEquals(100, beacon.major);
        assertEquals(1, beacon.minor);
    }

    @Test
    public void marvisOnlyReportsReachTheCloudOnTheMarvisTopic() throws Exception {
        // Reports from earlier tests in the same JVM may already be stored, so the count is taken
        // before start and the first report after it is read.
        int before = Marvis.reports(ORG).size();
        start(false);
        JsonObject report = calls.await(() -> Marvis.reports(ORG).size() > before ? Marvis.reports(ORG).get(before) : null);
        assertEquals("mobile-client-marvis-production", report.get("Topic").getAsString());
        assertTrue(report.getAsJsonObject("Result").has("ClientInformation"));
        // With location disabled, no location callback may have arrived.
        assertTrue(calls.of("onLocationUpdated").isEmpty());
    }

    @Test
    public void clientNameAndRfSurveyGoThroughTheSocket() throws Exception {
        start(true);
        calls.await("onMapUpdated", a -> true);
        manager.saveClientInformation("Till 3");
        calls.await("onClientInformationUpdated", a -> "Till 3".equals(a[0]));
        manager.startRFDiagRecording("Ground floor", SITE, "", "walk", MSTCentralManager.SurveyType.BLE, "5c:5b:35:00:00:09");
        // The id returned here is what stopRFDiagRecording must be given.
        String recording = (String) calls.await("onStartRFRecordingResponse", a -> true)[0];
        assertTrue(recording.length() > 0);
        manager.stopRFDiagRecording(recording, SITE, MSTCentralManager.SurveyType.BLE);
        assertEquals(true, calls.await("onStopRFRecordingResponse", a -> true)[0]);
    }

    @Test
    public void backgroundModeWithoutBackgroundWorkStopsScanningAndSending() throws Exception {
        start(true);
        location();
        // Switching to background with the boolean off must, like stop(), end location updates and
        // leave no scan active.
        manager.setAppMode(new AppModeParams(AppMode.BACKGROUND, BatteryUsage.LOW_BATTERY_USAGE_LOW_ACCURACY, false, 0.5, 15.0));
        calls.idle(1500);
        int seen = calls.of("onLocationUpdated").size();
        calls.idle(3000);
        assertEquals(seen, calls.of("onLocationUpdated").size());
        assertTrue(scanner.getActiveScans().isEmpty());
    }
}
