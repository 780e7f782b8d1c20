/*
 * Exercises IndoorLocationManager end to end under Robolectric: StandIn.start() serves the cloud
 * side, a shadow LE scanner feeds beacon advertisements, and every SDK callback becomes a text
 * line on a blocking queue. Tests start the shared manager with a token and the beams of chosen
 * beacons, then wait for lines by prefix within 30 s. tearDown stops the singleton and the feeding
 * thread so one test's scans and callbacks do not reach the next.
 */
package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSensor;

import standin.StandIn;

/** The jobs of IndoorLocationManager as the app joins it, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class IndoorLocationManagerTest {
    static final String TOKEN = "PDEMO-INVITE-90F09B7F";
    /**
     * The org id that enrolment with TOKEN is expected to report; beacon frames carry its first 20
     * hex digits as their namespace.
     */
    static final String ORG = "90f09b7f-971a-47f5-a86d-c3ce5c0a9e8d";

    private Application app;
    /**
     * Filled from any thread; await drains it in arrival order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Created on the first hear and reused, so one thread feeds the latest results for the whole
     * test.
     */
    private Thread radio;
    /**
     * Written by the location callback and read by the test thread, hence volatile.
     */
    private volatile MistPoint last;

    @Before
    public void setUp() {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // Grants the runtime Bluetooth scan and connect permissions before each test.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
    }

    @After
    public void tearDown() throws Exception {
        // INSTANCE is shared across tests, so it must be stopped after each one.
        IndoorLocationManager.INSTANCE.stop();
        // Interrupts the feeding thread's sleep, which ends its loop.
        if (radio != null) radio.interrupt();
    }

    /** The app's callbacks: each call becomes an event line. */
    private final IndoorLocationCallback callback = new IndoorLocationCallback() {
        // Every callback adds a line beginning with a fixed word, which await matches by prefix.
        @Override public void onMapUpdated(MistMap map) { events.add("map " + map.getName()); }
        // The point is kept in last so a test can also check its latitude and longitude.
        @Override public void onRelativeLocationUpdated(MistPoint p) { last = p; events.add("location " + p.getX() + "," + p.getY() + " " + p.getMap().getName()); }
        @Override public void onConnectionStatus(ConnectionStatus status) { events.add("status " + status); }
        @Override public void onError(ErrorType error, String message) { events.add("error " + error); }
        @Override public void onReceivedOrgInfo(String name, String orgID) { events.add("org " + name + " " + orgID); }
    };
    private final ZoneCallback zones = new ZoneCallback() {
        @Override public void didEnterZone(MistZone zone) { events.add("enter " + zone.getName()); }
        @Override public void didExitZone(MistZone zone) { events.add("exit " + zone.getName()); }
    };
    private final VirtualBeaconCallback vbeacons = new VirtualBeaconCallback() {
        @Override public void onVirtualBeaconListUpdated(MistVirtualBeacon[] list) {
            List<String> names = new ArrayList<>();
            for (MistVirtualBeacon v : list) names.add(v.getName());
            // Sorted so the line does not depend on the order the SDK lists the beacons in.
            Collections.sort(names);
            events.add("vbeacons " + String.join(" ", names));
        }
        @Override public void didRangeVirtualBeacon(MistVirtualBeacon v) {
            // The line ends with the proximity, e.g. near.
            events.add("ranged " + v.getName() + " " + v.getAdditionalInfo().getProximity());
        }
    };
    private final ClientInformationCallback clientInfo = new ClientInformationCallback() {
        @Override public void onSuccess(String name) { events.add("client " + name); }
        @Override public void onError(ErrorType error, String message) { events.add("client error " + error); }
    };

    /**
     * Takes lines until one starts with prefix, throwing away the others, within 30 s in all; poll
     * with the remaining time returns null on timeout, which ends the loop. Lines passed over are
     * gone, so a later await cannot find a line an earlier await skipped.
     */
    private String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        for (String e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (e.startsWith(prefix)) return e;
        }
        throw new AssertionError("no " + prefix + " event");
    }

    /** An Eddystone-UID advertisement of the org's namespace with the given instance. */
    static ScanResult beacon(Application app, String instance, int rssi) {
        // The frame is a hex string: a fixed header, the 20-digit namespace from ORG, the instance
        // and a trailer. instance must be 12 hex digits for the record to parse as built.
        String frame = "0201060303aafe" + "1716aafe00e7" + ORG.replace("-", "").substring(0, 20) + instance + "0000";
        byte[] b = new byte[frame.length() / 2];
        // Each pair of hex characters becomes one byte.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(frame.substring(2 * i, 2 * i + 2), 16);
        BluetoothManager bm = app.getSystemService(BluetoothManager.class);
        // All beacons share one device address; they differ only in their advertised instance.
        return new ScanResult(bm.getAdapter().getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(b), rssi, 0);
    }

    /**
     * Replaced whole by hear and read by the feeding thread, so volatile.
     */
    private volatile ScanResult[] heard = {};

    /** Hears the given beacons through the shadow scanner: at the scan's start, then every half second. */
    private void hear(ScanResult... results) {
        // Set first so the thread's next round already sends the new results.
        heard = results;
        ShadowBluetoothLeScanner shadow = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner());
        // The shadow scanner hands these to a scan when it starts, so a scan begun after hear
        // hears them at once instead of waiting half a second.
        for (ScanResult r : results) shadow.addScanResult(r);
        // Only one feeding thread per test; later calls just replace heard.
        if (radio != null) return;
        radio = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(500);
                    // The callback list is copied so scans started or stopped meanwhile cannot
                    // disturb the loop; callbacks run on this thread.
                    for (ScanCallback c : new ArrayList<>(shadow.getScanCallbacks())) {
                        for (ScanResult r : heard) c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
                    }
                }
            } catch (InterruptedException ignored) {
            }
        });
        // Daemon, so a test that fails before tearDown cannot keep the JVM running.
        radio.setDaemon(true);
        radio.start();
    }

    /** The beams of beacon `major` (minors 1 to 3) at the given rssi. */
    private ScanResult[] beams(int major, int rssi) {
        // The instance is the major in two hex digits, the minor in four and six zeros; e.g. major
        // 2, minor 3 gives 020003000000. Majors must stay within 0 to 255.
        return new ScanResult[]{beacon(app, String.format("%02x0001000000", major), rssi),
                beacon(app, String.format("%02x0002000000", major), rssi), beacon(app, String.format("%02x0003000000", major), rssi)};
    }

    private static ScanResult[] both(ScanResult[] a, ScanResult[] b) {
        // Copied into an ArrayList because List.of gives an immutable list.
        List<ScanResult> r = new ArrayList<>(List.of(a));
        r.addAll(List.of(b));
        return r.toArray(new ScanResult[0]);
    }

    private IndoorLocationManager start(String token, ScanResult... results) {
        // Results are in place before start, so the first scan already hears them.
        hear(results);
        IndoorLocationManager m = IndoorLocationManager.getInstance(app, token);
        // The zone and virtual beacon callbacks are set before start, so their first events cannot
        // be missed.
        m.setZoneCallback(zones);
        m.setVirtualBeaconCallback(vbeacons);
        m.start(callback);
        return m;
    }

    @Test
    public void startEnrolsReportsTheOrgAndConnectsWhenAnOrgBeaconIsHeard() throws Exception {
        // The beams of beacon 1 alone are enough for the org report and the connected status.
        start(TOKEN, beams(1, -60));
        assertEquals("org Demo Store " + ORG, await("org "));
        // The org line must come before the connected status, since the first await throws away
        // any line it passes.
        await("status CONNECTED");
    }

    @Test
    public void aBadTokenEndsInOnErrorWithItsType() throws Exception {
        // The same singleton is started three times; a malformed or empty token is expected as
        // invalidToken, a well-formed but unknown one as failedToEnroll.
        start("Zbad");
        assertEquals("error invalidToken", await("error"));
        start("");
        assertEquals("error invalidToken", await("error"));
        start("PNO-SUCH-TOKEN");
        assertEquals("error failedToEnroll", await("error"));
    }

    @Test
    public void theLocationComesFromTheBeaconsHeard() throws Exception {
        // Beacons 1 and 2 heard together place the device at (25, 5) on Ground floor.
        start(TOKEN, both(beams(1, -60), beams(2, -60)));
        assertEquals("map Ground floor", await("map"));
        assertEquals("location 25.0,5.0 Ground floor", await("location"));
        // Latitude and longitude are checked to within 2e-5 degrees.
        assertEquals(37.330225, last.getLat(), 2e-5);
        assertEquals(-121.890018, last.getLon(), 2e-5);
    }

    @Test
    public void zonesAreEnteredAndLeftAsTheBeaconsHeardChange() throws Exception {
        start(TOKEN, both(beams(1, -60), beams(3, -60)));
        assertEquals("enter Entrance", await("enter"));
        // Switching to beacons 2 and 4 takes the device out of the zone; the feeding thread sends
        // the new set within half a second.
        hear(both(beams(2, -60), beams(4, -60)));
        assertEquals("exit Entrance", await("exit"));
    }

    @Test
    public void theMapsVirtualBeaconsAreListedAndRanged() throws Exception {
        start(TOKEN, both(beams(1, -60), beams(3, -60)));
        // The prefix "vbeacons D" skips list lines whose sorted names do not start with D, such as
        // an empty list.
        assertEquals("vbeacons Deals Welcome", await("vbeacons D"));
        // Welcome is expected to range as near at rssi -60.
        assertEquals("ranged Welcome near", await("ranged"));
    }

    @Test
    public void allTheOrgsMapsAreListed() throws Exception {
        IndoorLocationManager m = start(TOKEN, beams(1, -60));
        // The callback is set after start; its line is awaited like the others.
        m.setMapsListCallback(maps -> events.add("maps " + maps.size() + " " + maps.get(0).getName()));
        assertEquals("maps 1 Ground floor", await("maps"));
    }

    @Test
    public void theWayToAPositionFollowsTheMapsWaypoints() throws Exception {
        IndoorLocationManager m = start(TOKEN, both(beams(1, -60), beams(2, -60)));
        await("location");
        // The path starts at the current location, passes waypoint N2 and ends at the destination.
        assertEquals("StartNode(25.0,5.0) N2(25.0,15.0) DestinationNode(45.0,15.0)", path(m.getWayFindingPathTo(new Position(45, 15))));
        // The requested (10, 16) ends at a DestinationNode at (10, 15).
        assertEquals("StartNode(25.0,5.0) N2(25.0,15.0) DestinationNode(10.0,15.0)", path(m.getWayFindingPathTo(new Position(10, 16))));
    }

    @Test
    public void aWayAskedForAgainEndsAtItsOwnDestination() throws Exception {
        IndoorLocationManager m = start(TOKEN, both(beams(1, -60), beams(2, -60)));
        await("location");
        m.getWayFindingPathTo(new Position(45, 15));
        m.getWayFindingPathTo(new Position(10, 16));
        // After other destinations were asked for, the path to (45, 15) must end there again and
        // not at an earlier destination.
        assertEquals("StartNode(25.0,5.0) N2(25.0,15.0) DestinationNode(45.0,15.0)", path(m.getWayFindingPathTo(new Position(45, 15))));
    }

    /**
     * Renders each node as name(x,y), joined by spaces.
     */
    private static String path(List<com.dranotia.android.domain.usecase.wayfinding.Node> nodes) {
        List<String> path = new ArrayList<>();
        for (com.dranotia.android.domain.usecase.wayfinding.Node n : nodes) {
            path.add(n.getName() + "(" + n.getPosition().getX() + "," + n.getPosition().getY() + ")");
        }
        return String.join(" ", path);
    }

    @Test
    public void theClientsNameIsReadAndSavedThroughSelf() throws Exception {
        IndoorLocationManager m = start(TOKEN, beams(1, -60));
        await("map");
        // Saved first; the read below must return the saved name.
        m.saveClientInformation("Till 3", clientInfo);
        assertEquals("client Till 3", await("client"));
        m.getClientInformation(clientInfo);
        assertEquals("client Till 3", await("client"));
    }

    @Test
    public void batteryUsageSetsTheScanModeAndStopEndsScanAndConnection() throws Exception {
        // Battery usage is set on the instance before start, so the first scan runs in low-power
        // mode.
        IndoorLocationManager m = IndoorLocationManager.getInstance(app, TOKEN);
        m.setBatteryUsage(BatteryUsage.LOW_BATTERY_USAGE_LOW_ACCURACY);
        start(TOKEN, beams(1, -60));
        await("status CONNECTED");
        ShadowBluetoothLeScanner shadow = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner());
        // The scan mode is read from the first active scan.
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, shadow.getActiveScans().get(0).scanSettings().getScanMode());
        m.setBatteryUsage(BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY);
        // stop must report DISCONNECTED and leave no active scans.
        m.stop();
        await("status DISCONNECTED");
        assertTrue(shadow.getActiveScans().isEmpty());
    }

    @Test
    public void stopWhileEnrollingKeepsTheSdkStopped() throws Exception {
        // stop comes right after start, while enrolment is still under way.
        start(TOKEN, beams(1, -60)).stop();
        // The loop ends once 5 s pass with no event; no org report or connected status may show up
        // before that.
        for (String e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
            assertTrue(e, !e.startsWith("org ") && !e.equals("status CONNECTED"));
        }
    }

    @Test
    public void clearSavedUUIDMakesANewMistUUID() {
        String uuid = IndoorLocationManager.getMistUUID(app);
        // A second read gives the same id, so the id is kept.
        assertEquals(uuid, IndoorLocationManager.getMistUUID(app));
        IndoorLocationManager.clearSavedUUID(app);
        String next = IndoorLocationManager.getMistUUID(app);
        // The new id has the 36-character UUID form and differs from the cleared one.
        assertTrue(next.matches("[0-9a-f-]{36}") && !next.equals(uuid));
    }

    @Test
    public void stepsAndHeadingFromTheSensorsMoveTheLocationFromTheCloudsPosition() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Both sensors are added to the shadow manager before start, so the SDK can find and
        // register for them.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        start(TOKEN, both(beams(1, -60), beams(2, -60)));
        assertEquals("location 25.0,5.0 Ground floor", await("location"));
        // walking two steps a second with the phone flat, its top to magnetic north
        long t0 = System.nanoTime();
        // 60 readings 100 ms apart, 6 s in all; every fifth accelerometer reading is a peak of 13
        // against a resting 9.8, so peaks come every 500 ms of sample time.
        for (int i = 0; i < 60; i++) {
            long t = t0 + i * 100_000_000L;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0, 0, i % 5 == 0 ? 13f : 9.8f}).setTimestamp(t).build());
            // The same field on every reading keeps the heading fixed.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                    .setValues(new float[]{0, 20, -40}).setTimestamp(t).build());
            // Real sleeps keep wall time in line with the sample timestamps.
            Thread.sleep(100);
        }
        String moved;
        long end = System.currentTimeMillis() + 20_000;
        // Skips location lines still at the starting point for up to 20 s; await itself still
        // fails after 30 s without a location line.
        do moved = await("location"); while (moved.equals("location 25.0,5.0 Ground floor") && System.currentTimeMillis() < end);
        // x must land between 22 and just under 25 while y stays 5, so the steps move the location
        // toward lower x only.
        assertTrue(moved, moved.matches("location 2[234]\\.\\d+,5\\.0 Ground floor"));
    }
}
