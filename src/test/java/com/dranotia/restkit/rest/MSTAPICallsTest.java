/*
 * One Robolectric test and one race test call the static MSTAPICalls methods and check which
 * callbacks they trigger. A single Calls object implements every callback interface and queues
 * each event as a string. next() then takes those events one at a time in order. The first test
 * checks that a wrong password fails and leaves later calls unauthorized. After a good login, each
 * stats call gives a success followed by its data. The second test logs out and straight back in.
 * It waits for OkHttp to finish running calls, then checks that the new session still works.
 */
package com.dranotia.restkit.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dranotia.restkit.model.BleAssets;
import com.dranotia.restkit.model.DiscoveredAssets;
import com.dranotia.restkit.model.SdkClientInfo;
import com.dranotia.restkit.model.SdkClients;
import com.dranotia.restkit.util.MSTBleAssetsCallback;
import com.dranotia.restkit.util.MSTDiscoveredAssetsCallback;
import com.dranotia.restkit.util.MSTMapSdkClientsCallback;
import com.dranotia.restkit.util.MSTSdkClientInfoCallback;
import com.dranotia.restkit.util.MSTSdkClientsCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MSTAPICallsTest {
    static final String SITE = "86c39281-e8cb-4d0f-9c60-ef0f537a174d";
    static final String MAP = "9f2e598b-8ef2-4653-9a8f-15ee9360c7c9";

    /** Records every callback as "name:value", like the app's WayFindingFragment receives them. */
    static class Calls implements MSTBleAssetsCallback, MSTSdkClientsCallback, MSTMapSdkClientsCallback,
            MSTDiscoveredAssetsCallback, MSTSdkClientInfoCallback {
        /**
         * A thread-safe blocking queue, because callbacks may arrive on threads other than the
         * test's, and next() must wait for them.
         */
        final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
        public void onSuccess(String msg) { got.add("success"); }
        public void onFailure(String msg) { got.add("failure:" + msg); }
        /**
         * These data callbacks read element 0, so an empty list would throw inside the callback
         * and next() would then time out.
         */
        public void onBleAssetsReceived(ArrayList<BleAssets> a) { got.add("ble:" + a.get(0).getName()); }
        public void onSdkClientsReceived(ArrayList<SdkClients> c) { got.add("clients:" + c.size()); }
        public void onMapSdkClientReceived(ArrayList<SdkClients> c) { got.add("map clients:" + c.size() + " " + c.get(0).getName() + " " + c.get(0).getX()); }
        public void onDiscoveredAssetsReceived(ArrayList<DiscoveredAssets> a) { got.add("discovered:" + a.get(0).getMac()); }
        public void onSdkClientInfoReceived(SdkClientInfo i) { got.add("info:" + i.getName() + " " + i.getMap_id()); }

        /**
         * Waits up to 20 s for the next event and fails with "no callback" rather than hanging, or
         * returning null, when none arrives.
         */
        String next() throws InterruptedException {
            String s = got.poll(20, TimeUnit.SECONDS);
            assertNotNull("no callback", s);
            return s;
        }
    }

    @Test
    public void loginThenEachStatsCallReachesItsCallbackAndAWrongPasswordFails() throws Exception {
        StandIn.start();
        Calls calls = new Calls();

        MSTAPICalls.login("devices@vendor.example", "not the password", MSTAPICalls.Environment.STAGING, calls);
        // The bad login reports onFailure with "Unauthorized", and leaves no session, so the next
        // stats call fails the same way.
        assertEquals("failure:Unauthorized", calls.next());
        MSTAPICalls.getSdkClients(SITE, calls);
        assertEquals("failure:Unauthorized", calls.next());

        MSTAPICalls.login("devices@vendor.example", "YOUR_PASSWORD", MSTAPICalls.Environment.STAGING, calls);
        assertEquals("success", calls.next());
        MSTAPICalls.getSdkClients(SITE, calls);
        // Every successful stats call queues "success" before its data callback, so each call is
        // checked as that pair in order.
        assertEquals("success", calls.next());
        assertEquals("clients:2", calls.next());
        MSTAPICalls.getMapSdkClients(SITE, MAP, calls);
        assertEquals("success", calls.next());
        // Format example: one client, named "Front desk tablet", with x 250.0.
        assertEquals("map clients:1 Front desk tablet 250.0", calls.next());
        MSTAPICalls.getBleAssets(SITE, calls);
        assertEquals("success", calls.next());
        assertEquals("ble:Infusion pump", calls.next());
        MSTAPICalls.getDiscoveredAssets(SITE, MAP, calls);
        assertEquals("success", calls.next());
        assertEquals("discovered:aa:bb:cc:00:00:05", calls.next());
        MSTAPICalls.getSdkClientInfo(SITE, "YOUR_SDK_CLIENT_UUID", calls);
        assertEquals("success", calls.next());
        assertEquals("info:Front desk tablet " + MAP, calls.next());
        MSTAPICalls.logout();
    }

    @Test
    public void aLoginRightAfterALogoutKeepsItsSession() throws Exception {
        StandIn.start();
        Calls calls = new Calls();
        MSTAPICalls.login("devices@vendor.example", "YOUR_PASSWORD", MSTAPICalls.Environment.STAGING, calls);
        assertEquals("success", calls.next());
        // The dispatcher is reached by casting Retrofit's call factory to OkHttpClient, so it
        // counts the requests that client is still running.
        okhttp3.Dispatcher dispatcher = ((okhttp3.OkHttpClient) RetrofitClient.getRetrofit(MSTAPICalls.Environment.STAGING).callFactory()).dispatcher();

        // The user logs out and in again before the logout's answer arrives.
        MSTAPICalls.logout();
        MSTAPICalls.login("devices@vendor.example", "YOUR_PASSWORD", MSTAPICalls.Environment.STAGING, calls);
        assertEquals("success", calls.next());
        // Polls at most 1000 × 20 ms = 20 s until no requests are running. By then the logout's
        // late answer has been handled after the second login.
        for (int i = 0; i < 1000 && dispatcher.runningCallsCount() > 0; i++) {
            Thread.sleep(20);
        }
        // Succeeding here shows the late logout answer did not clear the session from the second
        // login.
        MSTAPICalls.getSdkClients(SITE, calls);
        assertEquals("success", calls.next());
        assertEquals("clients:2", calls.next());
        MSTAPICalls.logout();
    }
}
