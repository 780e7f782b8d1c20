/*
 * Drives MarvisActivity under Robolectric and checks its effects through two channels: the report
 * list returned by Marvis.reports(ORG), and the system JobScheduler. Each test prepares the
 * device, either with readyDevice or with its own partial setup, then builds the screen from an
 * intent carrying a MarvisConfig extra. Reports are produced by work outside the main looper, so
 * the tests poll with await instead of asserting right away. Report counts are always taken
 * relative to a size captured before the screen opens, so reports already in the list never count.
 * Moving the screen to the background schedules job 100, and bringing it back cancels that job.
 */
package com.dranotia.mistexperience.selection_menu.marvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.dranotia.mistexperience.model.contentjson.MarvisConfig;
import com.dranotia.mistexperience.service.MistJobService;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.Marvis;
import standin.StandIn;

/** Job 1: the Marvis screen, started by its intent, reports to the cloud and hands over to the job. */
@RunWith(RobolectricTestRunner.class)
public class MarvisJobTest {
    /**
     * Key of the report list that every assertion reads through Marvis.reports.
     */
    static final String ORG = "90f09b7f-971a-47f5-a86d-c3ce5c0a9e8d";

    /** Runs the main looper's clock with real time until the condition holds (30 s at most). */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 100 ms give the 30 s limit. Each round sleeps in real time so background
        // threads can progress, then advances the paused main looper's clock by the same 100 ms so
        // posted and delayed main-thread work also runs.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checked once more after the loop, so a condition met during the last round still counts;
        // on timeout this returns false and callers assert on it.
        return condition.getAsBoolean();
    }

    /** The cloud stand-in, and a device with its permissions, radios and location on, enrolled in the demo org. */
    private static Application readyDevice() throws Exception {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        // Location and both Bluetooth permissions are granted here, whereas the Bluetooth-off test
        // grants only location and BLUETOOTH_CONNECT.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // A Wi-Fi scan then returns an empty list rather than nothing.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
        app.getSystemService(BluetoothManager.class).getAdapter().enable();
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SharedPrefsUtils.saveSdkToken(app, "PDEMO-INVITE-90F09B7F");
        return app;
    }

    @Test
    public void theScreenSendsMarvisReportsAndLeavingItSchedulesTheJob() throws Exception {
        Application app = readyDevice();
        // Gson's default reader accepts the unquoted keys, and any MarvisConfig field not named in
        // the JSON keeps its Java default.
        MarvisConfig config = new Gson().fromJson("{sendInterval: 1000, passiveTestInterval: 500, maxSavedResultSize: 1024}", MarvisConfig.class);
        // Baseline: the wait below passes once the list grows past it, and index before is then
        // the first report this screen sent.
        int before = Marvis.reports(ORG).size();

        ActivityController<MarvisActivity> screen = Robolectric.buildActivity(MarvisActivity.class,
                new Intent(app, MarvisActivity.class).putExtra("marvisConfigObject", config)).setup();
        assertTrue(await(() -> Marvis.reports(ORG).size() > before));
        // The first new report must carry this Topic value.
        assertEquals("mobile-client-marvis-production", Marvis.reports(ORG).get(before).get("Topic").getAsString());

        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Pausing and stopping the screen is what schedules the job, and it appears only after the
        // looper runs, hence the await.
        screen.pause().stop();
        assertTrue(await(() -> jobs.getPendingJob(100) != null));
        // Job 100 must target MistJobService.
        assertEquals(MistJobService.class.getName(), jobs.getPendingJob(100).getService().getClassName());
        screen.restart().resume();
        // Resuming must cancel job 100 at once, so this check does not wait.
        assertNull(jobs.getPendingJob(100));
        // Destroying the screen ends its work before the next test begins.
        screen.pause().stop().destroy();
    }

    @Test
    public void openedWithoutANetworkTheScreenReportsOnceItReturns() throws Exception {
        Application app = readyDevice();
        int before = Marvis.reports(ORG).size();

        // Connectivity is taken down before setup so the screen starts offline.
        network(app, false);
        ActivityController<MarvisActivity> screen = Robolectric.buildActivity(MarvisActivity.class,
                new Intent(app, MarvisActivity.class).putExtra("marvisConfigObject", new MarvisConfig())).setup();
        network(app, false); // the sticky broadcast a registered receiver gets
        // Bringing Wi-Fi back and broadcasting is the event that must trigger the delayed report.
        network(app, true);
        assertTrue(await(() -> Marvis.reports(ORG).size() > before));
        screen.pause().stop().destroy();
    }

    /** Sets Wi-Fi up or down (mobile down) and sends the connectivity broadcast, as the system does. */
    private static void network(Application app, boolean up) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Arguments in order: detailed state, network type, subtype 0, available, then coarse
        // state, with both states following up.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Mobile is always reported as disconnected, so Wi-Fi alone decides whether the device is
        // online.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        // A null active network is how ConnectivityManager reports that there is no connection.
        shadowOf(manager).setActiveNetworkInfo(up ? wifi : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Registered receivers get the broadcast only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withBluetoothOffTheScreenAsksToTurnItOn() throws Exception {
        // No StandIn.start() or enrollment token here, and no BLUETOOTH_SCAN; only what the
        // Bluetooth prompt needs is set up.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The disabled adapter is the condition under test.
        app.getSystemService(BluetoothManager.class).getAdapter().disable();
        ActivityController<MarvisActivity> screen = Robolectric.buildActivity(MarvisActivity.class,
                new Intent(app, MarvisActivity.class).putExtra("marvisConfigObject", new MarvisConfig())).setup();
        // The dialog is shown asynchronously, so this waits until one exists and is showing.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        // android.R.id.message is the standard message view of an AlertDialog.
        assertEquals("Bluetooth is disabled in your device. Would you like to enable it?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        screen.pause().stop().destroy();
    }
}
