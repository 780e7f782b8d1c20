package com.dranotia.mistexperience;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dranotia.mistexperience.main.MainActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import standin.ContentStandIn;

/**
 * The app's start command (README): MainActivity launched under Robolectric, the host, with the
 * stand-ins (cloud, content) running; the activities the app starts are launched in turn. It plays
 * the parts of the device and the user from the input file (-Dapp.input, default
 * stubs/app-start.txt), one per line: "scan TEXT" (Enroll, then the camera reads the QR code TEXT),
 * "network on|off" (a connectivity change), "tap TEXT" (a tap on the view showing TEXT), "back".
 * After the start and after each line it prints the texts on screen and saves
 * target/app-start-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    private final Deque<Activity> task = new ArrayDeque<>();
    private Activity top;

    @Test
    public void start() throws Exception {
        ContentStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // As the system would, the host creates the manifest's content provider (Picasso's).
        Robolectric.setupContentProvider(PicassoProvider.class);
        top = Robolectric.buildActivity(MainActivity.class).setup().get();
        network(app, true);
        show(0);
        int step = 1;
        for (String line : Files.readAllLines(Path.of(System.getProperty("app.input", "stubs/app-start.txt")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] word = line.trim().split(" ", 2);
            switch (word[0]) {
                case "scan":
                    top.findViewById(R.id.btn_enroll).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    shadowOf(top).getNextStartedActivity();
                    Intent scanner = shadowOf(top).getNextStartedActivityForResult().intent;
                    shadowOf(top).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", word[1]));
                    break;
                case "network":
                    network(app, word[1].equals("on"));
                    break;
                case "tap":
                    tap(find(window(), word[1]), word[1]);
                    break;
                case "back":
                    top.onBackPressed();
                    break;
                default:
                    throw new IllegalArgumentException("unknown input line: " + line);
            }
            settle(3000);
            show(step++);
        }
    }

    /** Runs the main looper (and its clock) for the given time while the stand-ins answer, then launches what the app started. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        Intent next = shadowOf(top).getNextStartedActivity();
        if (top.isFinishing() && !task.isEmpty()) {
            top = task.pop();
        }
        if (next != null && next.getComponent() != null) {
            if (!top.isFinishing()) task.push(top);
            top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle(1500);
        }
    }

    private static void network(Application app, boolean up) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                    up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window on top: a showing dialog, else the activity's. */
    private View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
    }

    /** A tap on the view: a list row's click, else the click of the view or its nearest clickable parent. */
    private static void tap(View view, String text) {
        if (view == null) throw new IllegalArgumentException("no view shows " + text);
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void show(int step) throws Exception {
        View window = window();
        System.out.println("== screen " + step + ": " + top.getClass().getSimpleName()
                + (window != top.getWindow().getDecorView() ? " (dialog)" : ""));
        print(window);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app-start-" + step + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
