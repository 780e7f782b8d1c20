/*
 * Keeps the Robolectric Bluetooth adapter enabled and runs a daemon thread that, every 500 ms,
 * hands each result in heard to every registered LE scan callback. hear replaces the whole list
 * through a volatile field, so the thread sends either the old set or the new one, never a mix;
 * stop interrupts the thread, ending the loop.
 */
package com.dranotia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Bluetooth radio under Robolectric: switched on, it reports what it hears to the LE
 * scanners every half second until it is stopped.
 */
public class BeaconRadio {
    private final BluetoothAdapter adapter;
    private final Thread thread;
    /**
     * The list is built fully before it is assigned and never changed afterwards, so the thread
     * can iterate it without locking.
     */
    private volatile List<ScanResult> heard = new ArrayList<>();

    public BeaconRadio(Application app) {
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Enabled before the scanner is fetched, since an adapter that is off hands out no LE
        // scanner.
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        thread = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(500);
                    // The callback list is copied so scans started or stopped on other threads
                    // during delivery cannot disturb the loop; callbacks run on this thread, not
                    // on the main looper.
                    for (ScanCallback c : new ArrayList<>(scanner.getScanCallbacks())) for (ScanResult r : heard) c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
                }
            } catch (InterruptedException ignored) {
            }
        });
        // Daemon, so a radio that is never stopped does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** From now on hears the Eddystone-UID advertisements (three beams each) of the org's beacons with these majors, only. */
    public void hear(String org, int... majors) {
        List<ScanResult> results = new ArrayList<>();
        // Three results per major, for minors 1 to 3.
        for (int major : majors) for (int minor = 1; minor <= 3; minor++) {
            // The org id loses its dashes and keeps its first 20 hex digits; the major fills two
            // hex digits and the minor four, so majors must stay within 0 to 255 to keep the frame
            // length.
            String frame = "0201060303aafe1716aafe00e7" + org.replace("-", "").substring(0, 20)
                    + String.format("%02x%04x000000", major, minor) + "0000";
            byte[] b = new byte[frame.length() / 2];
            // Each pair of hex characters becomes one byte.
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(frame.substring(2 * i, 2 * i + 2), 16);
            // Each major gets its own device address from its value, so different beacons appear
            // as distinct devices; rssi is fixed at -60 and the timestamp at 0.
            results.add(new ScanResult(adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", major)), ScanRecord.parseFromBytes(b), -60, 0));
        }
        heard = results;
    }

    public void stop() {
        thread.interrupt();
    }
}
