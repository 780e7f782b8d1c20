package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import standin.StandIn;

/** The jobs of IndoorLocationManager as the app joins it, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class IndoorLocationManagerTest {
    static final String TOKEN = "PDEMO-INVITE-90F09B7F";
    static final String ORG = "90f09b7f-971a-47f5-a86d-c3ce5c0a9e8d";

    private Application app;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private Thread radio;

    @Before
    public void setUp() {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
    }

    @After
    public void tearDown() throws Exception {
        IndoorLocationManager.INSTANCE.stop();
        if (radio != null) radio.interrupt();
    }

    /** The app's callback: each call becomes an event line. */
    private final IndoorLocationCallback callback = new IndoorLocationCallback() {
        @Override public void onMapUpdated(MistMap map) { events.add("map " + map.getName()); }
        @Override public void onRelativeLocationUpdated(MistPoint p) { events.add("location " + p.getX() + "," + p.getY()); }
        @Override public void onConnectionStatus(ConnectionStatus status) { events.add("status " + status); }
        @Override public void onError(ErrorType error, String message) { events.add("error " + error); }
        @Override public void onReceivedOrgInfo(String name, String orgID) { events.add("org " + name + " " + orgID); }
    };

    private String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        for (String e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (e.startsWith(prefix)) return e;
        }
        throw new AssertionError("no " + prefix + " event");
    }

    /** An Eddystone-UID advertisement of the org's namespace with the given instance. */
    static ScanResult beacon(Application app, String instance, int rssi) {
        String frame = "0201060303aafe" + "1716aafe00e7" + ORG.replace("-", "").substring(0, 20) + instance + "0000";
        byte[] b = new byte[frame.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(frame.substring(2 * i, 2 * i + 2), 16);
        BluetoothManager bm = app.getSystemService(BluetoothManager.class);
        return new ScanResult(bm.getAdapter().getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(b), rssi, 0);
    }

    /** Hears the given beacons through the shadow scanner, again every half second while scanning. */
    private void hear(ScanResult... results) {
        BluetoothLeScanner scanner = app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        for (ScanResult r : results) shadow.addScanResult(r);
        radio = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(500);
                    for (ScanCallback c : new ArrayList<>(shadow.getScanCallbacks())) {
                        for (ScanResult r : results) c.onScanResult(ScanSettings_ALL, r);
                    }
                }
            } catch (InterruptedException ignored) {
            }
        });
        radio.setDaemon(true);
        radio.start();
    }

    static final int ScanSettings_ALL = 1;

    @Test
    public void startEnrolsReportsTheOrgAndConnectsWhenAnOrgBeaconIsHeard() throws Exception {
        hear(beacon(app, "010002000000", -60));
        org.robolectric.shadows.ShadowLog.stream = System.out;
        IndoorLocationManager.getInstance(app, TOKEN);
        IndoorLocationManager.INSTANCE.getConfig().setLogLevel(com.dranotia.android.external.config.LogLevel.VERBOSE);
        IndoorLocationManager.INSTANCE.start(callback);
        assertEquals("org Demo Store " + ORG, await("org "));
        assertEquals("status CONNECTED", await("status CONNECTED"));
    }
}
