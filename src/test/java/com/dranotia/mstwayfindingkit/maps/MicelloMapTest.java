/*
 * Shows MicelloMap in a bare FragmentActivity and feeds it floors the way the SDK does, from a
 * non-main thread. For a floor with Micello data, the fragment loads a web page whose query is
 * built from that data. The page's JavaScript bridge then reports load and level events, and user
 * positions become show_blueDot calls. The second test checks that a floor without Micello data,
 * arriving right after one with it, leaves the page as it was.
 */
package com.dranotia.mstwayfindingkit.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.dranotia.android.Micello;
import com.dranotia.android.MistPoint;
import com.dranotia.android.TransformParams;
import com.dranotia.android.Wayfinding;
import com.dranotia.mstwayfindingkit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MicelloMapTest {
    private static MicelloMap show(FragmentActivity activity) {
        MicelloMap fragment = MicelloMap.newInstance("PDEMO-INVITE-90F09B7F");
        // commitNow attaches the fragment synchronously, so its view and WebView exist when the
        // test continues.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The Micello values of the demo floor: map 42, level 7, drawing 3. */
    private static Micello demoMicello() {
        Micello micello = new Micello();
        micello.setMapId("42");
        micello.setDefaultLevelId("7");
        micello.setDrawingId("3");
        micello.setAccountKey("Pkey");
        return micello;
    }

    @Test
    public void loadsThePageOfTheSdksMapAndShowsTheDotOnceThePageReportsTheLevel() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MicelloMap fragment = show(activity);
        Micello micello = demoMicello();
        // Native = mercator, so the point maps to the mercator centre (lat 0, lng 0) scaled by ppm / 2.5.
        micello.setTransformParams(new TransformParams(7, new ArrayList<>(), 3,
                new ArrayList<>(Arrays.asList(1.0, 0.0, 0.0, 1.0, 0.0, 0.0)), 1));
        com.dranotia.android.MistMap floor = new com.dranotia.android.MistMap();
        floor.setId("9f2e598b-8ef2-4653-9a8f-15ee9360c7c9");
        // This ppm is the divisor in the scaling described above.
        floor.setPpm(2.5);
        floor.setWayfinding(new Wayfinding("micello", null, micello));
        MapTests.fromSdk(() -> fragment.onMapUpdated(floor));

        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);
        // The query carries mapid, levelid, key and did from demoMicello, plus cs=false.
        assertEquals("https://indoor-maps.example/micellobeta.html?mapid=42&levelid=7&key=Pkey&did=3&cs=false", page.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // The page's bridge: the map loaded (it stays loaded) and its level is shown.
        MicelloMap.JavaScriptHandler bridge = (MicelloMap.JavaScriptHandler) page.getJavascriptInterface("Android");
        bridge.sendToAppToOpenDirectoryAndroid("maploadsuccess", "42");
        bridge.sendToAppToOpenDirectoryAndroid("maplevelupdated", "7");
        // Load-success and level messages must not reload the page.
        assertTrue(page.getLastLoadedUrl().startsWith("https://indoor-maps.example/micellobeta.html"));

        // The point is placed on floor so it is converted with that floor's data.
        MistPoint user = new MistPoint(Math.pow(2, 24), Math.pow(2, 24));
        user.setMap(floor);
        Thread sdk = new Thread(() -> fragment.onRelativeLocationUpdated(user));
        sdk.start();
        sdk.join();
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Exactly two queued main-thread tasks are run, after which the last load must be the
        // show_blueDot call with level 7.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("javascript:show_blueDot (\"0.0\",\"0.0\",\"7\")", page.getLastLoadedUrl());
    }

    @Test
    public void aFloorWithoutMicelloDataRightAfterOneWithItDoesNotCrashThePage() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MicelloMap fragment = show(activity);
        Micello micello = demoMicello();
        com.dranotia.android.MistMap floor = new com.dranotia.android.MistMap();
        floor.setId("9f2e598b-8ef2-4653-9a8f-15ee9360c7c9");
        floor.setWayfinding(new Wayfinding("micello", null, micello));
        com.dranotia.android.MistMap plain = new com.dranotia.android.MistMap();
        plain.setId("5d7b3c1a-0000-4000-8000-000000000002");
        // A wayfinding entry with every value null, so this floor has no Micello data.
        plain.setWayfinding(new Wayfinding(null, null, null));

        // The SDK reports both floors before the page's queue runs.
        MapTests.fromSdk(() -> {
            fragment.onMapUpdated(floor);
            fragment.onMapUpdated(plain);
        });
        // The page keeps the first floor's URL, and the call with the plain floor throws nothing.
        assertEquals("https://indoor-maps.example/micellobeta.html?mapid=42&levelid=7&key=Pkey&did=3&cs=false",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
