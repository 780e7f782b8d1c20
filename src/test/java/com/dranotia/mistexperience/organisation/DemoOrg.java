/*
 * Sets up and launches OrganisationActivity for tests against the demo org. prefs() resets the
 * shared preferences, grants permissions and selects the org and environment. open() then builds
 * the activity from an intent carrying the org's content and scheme JSON, which read() parses with
 * Gson from the org's folder under stubs/server. Tests call prefs before open, so the activity
 * starts with the org already selected. ID is shared by both steps: it is the current org id and
 * the folder name, so the files read always belong to the org set in prefs.
 */
package com.dranotia.mistexperience.organisation;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.dranotia.mistexperience.model.contentjson.ContentJson;
import com.dranotia.mistexperience.model.schemejson.SchemeJson;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import standin.StandIn;

/** The stand-ins' demo org as the selection screen hands it to OrganisationActivity, for the screens' tests. */
public final class DemoOrg {
    /**
     * Doubles as the current org id in prefs and as the folder name in the files' path, so the two
     * cannot drift apart.
     */
    public static final String ID = "90f09b7f-971a-47f5-a86d-c3ce5c0a9e8d";

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private DemoOrg() {
    }

    /** Starts the stand-ins and sets fresh prefs on the demo org of the production cloud, with location, Bluetooth and these permissions granted. */
    public static void prefs(Application app, String... permissions) {
        StandIn.start();
        SharedPrefsUtils.init(app);
        // Clearing right after init drops whatever an earlier test left in the same prefs file, so
        // each test starts with only the values set below.
        SharedPrefsUtils.clearSharedPreferenceFile(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // These are granted on top of the three fixed permissions; with no arguments, nothing more
        // is granted.
        shadowOf(app).grantPermissions(permissions);
        SharedPrefsUtils.setCurrentOrgId(app, ID);
        SharedPrefsUtils.setEnvironment(app, "P");
    }

    /** OrganisationActivity opened by the demo org's invitation, with its content and scheme. */
    public static ActivityController<OrganisationActivity> open(Application app) throws IOException {
        // The env extra repeats the "P" stored by prefs(). The parsed ContentJson and SchemeJson
        // objects travel as object extras, not as raw file text.
        Intent intent = new Intent(app, OrganisationActivity.class).putExtra("env", "P")
                .putExtra("invitation_secret", "PDEMO-INVITE-90F09B7F").putExtra("invitation_name", "Demo Store")
                .putExtra("content_json", read("content.json", ContentJson.class))
                .putExtra("scheme_json", read("scheme.json", SchemeJson.class));
        // setup() takes the activity through create, start and resume. The controller is returned
        // so callers can later pause, stop and destroy it, as the inventory tests do in close().
        ActivityController<OrganisationActivity> screen = Robolectric.buildActivity(OrganisationActivity.class, intent).setup();
        // Runs the tasks the activity posted during setup, so the screen is settled before the
        // caller looks at it.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * The path is relative to the working directory. A missing file throws FileNotFoundException,
     * an IOException. The reader is closed by try-with-resources even when parsing fails.
     */
    private static <T> T read(String file, Class<T> type) throws IOException {
        try (Reader reader = new FileReader("stubs/server/content/orgs/" + ID + "/" + file)) {
            return new Gson().fromJson(reader, type);
        }
    }
}
