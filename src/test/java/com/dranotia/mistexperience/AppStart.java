/*
 * Replays a scripted session of the app under Robolectric. start() launches MainActivity, then for
 * each input line performs the action, calls settle() to run the main looper while drawing frames,
 * and calls show() to print the screen's texts and save its image. Activities the app starts are
 * launched by settle() and kept on the task stack, which settle() also pops when the top one
 * finishes. Two shadows take the place of the display for SurfaceViews and of the browser for
 * WebViews, recording what the app draws or loads so it can be shown.
 */
package com.dranotia.mistexperience;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.budiyev.android.codescanner.CodeScanner;
import com.dranotia.android.BeaconRadio;
import com.dranotia.mistexperience.main.MainActivity;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import standin.ContentStandIn;

/**
 * The app's start command (README): MainActivity launched under Robolectric, the host, with the
 * stand-ins (cloud, content) running; the activities the app starts are launched in turn. It plays
 * the parts of the device and the user from the input file (-Dapp.input, default
 * stubs/app-start.txt), one per line: "scan TEXT" (Enroll, then the camera reads the QR code TEXT),
 * "network on|off" (a connectivity change), "tap TEXT" (a tap on the view showing TEXT), "back",
 * "press ID" (a tap on the view with the id name ID), "pick ID TEXT" (the item showing TEXT picked in
 * the list or drop-down ID), "type ID TEXT" (TEXT typed into the field ID),
 * "beacons MAJOR..." (the enrolled org's beacons with these majors heard, none for silence) and
 * "camera TEXT" (the code scanner's camera sees the QR code TEXT), "wait SECONDS" (the app runs on).
 * After each line the app runs for 3 s (or the SECONDS of "wait"), and on while a progress dialog of
 * the app shows (at most a minute); after the start and after each line it prints the texts on
 * screen (for a WebView, its page's address and the JavaScript calls it got since the last screen,
 * the last of each function) and saves target/app-start-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {AppStart.Display.class, AppStart.Page.class})
public class AppStart {
    // Activities below top, pushed when the app starts a new one and popped when top finishes.
    private final Deque<Activity> task = new ArrayDeque<>();
    private Activity top;
    // One canvas for every frame of settle(), sized to the activity's window the first time, once
    // that window has been laid out.
    private Canvas frame;
    private BeaconRadio radio;

    @Test
    public void start() throws Exception {
        ContentStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        // Must come before anything loads Retrofit, since its platform is fixed when the class is
        // first loaded.
        retrofitOnMainThread();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // As the system would, the host creates the manifest's content provider (Picasso's).
        Robolectric.setupContentProvider(PicassoProvider.class);
        radio = new BeaconRadio(app);
        // setup() takes the activity through create, start and resume and makes it visible.
        top = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The network is reported up before the first screen, as on a connected device.
        network(app, true);
        show(0);
        int step = 1;
        // Blank lines and lines starting with # are skipped and take no step number.
        for (String line : Files.readAllLines(Path.of(System.getProperty("app.input", "stubs/app-start.txt")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // The limit of 2 keeps any spaces inside TEXT; each action splits the rest again where
            // it needs to.
            String[] word = line.trim().split(" ", 2);
            long millis = 3000;
            switch (word[0]) {
                case "scan":
                    top.findViewById(R.id.btn_enroll).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    // startActivityForResult is also recorded as a plain start; taking it here
                    // keeps settle() from launching the scanner, whose result is handed straight
                    // back instead.
                    shadowOf(top).getNextStartedActivity();
                    Intent scanner = shadowOf(top).getNextStartedActivityForResult().intent;
                    shadowOf(top).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", word[1]));
                    break;
                case "network":
                    network(app, word[1].equals("on"));
                    break;
                case "tap":
                    tap(find(window(), v -> v instanceof TextView && word[1].equals(((TextView) v).getText().toString())), word[1]);
                    break;
                case "press":
                    // An unknown id name gives 0, which matches no view here, so tap() reports it.
                    tap(find(window(), v -> v.getId() == id(word[1])), word[1]);
                    break;
                case "type":
                    String[] field = word[1].split(" ", 2);
                    TextView input = (TextView) find(window(), v -> v.getId() == id(field[0]));
                    if (input == null) throw new IllegalArgumentException("no field " + field[0]);
                    // Focus comes first, so the field is the one with focus when its text changes.
                    input.requestFocus();
                    input.setText(field.length > 1 ? field[1] : "");
                    break;
                case "pick":
                    String[] choice = word[1].split(" ", 2);
                    AdapterView<?> list = (AdapterView<?>) find(window(), v -> v.getId() == id(choice[0]));
                    if (list == null) throw new IllegalArgumentException("no list " + choice[0]);
                    for (int i = 0; i < list.getCount(); i++) {
                        // The adapter builds each row anew so its text can be read; every match
                        // sets the selection, so the last matching row wins.
                        if (shows(list.getAdapter().getView(i, null, list), choice[1])) list.setSelection(i);
                    }
                    break;
                case "beacons":
                    // The beacons are those of the org the app has saved as current; with no
                    // majors, an empty list makes the radio silent.
                    radio.hear(SharedPrefsUtils.getCurrentOrgId(app), word.length > 1 ? Arrays.stream(word[1].split(" ")).mapToInt(Integer::parseInt).toArray() : new int[0]);
                    break;
                case "camera":
                    camera(word[1]);
                    break;
                case "back":
                    // If the activity finishes, settle() pops back to the one under it.
                    top.onBackPressed();
                    break;
                case "wait":
                    // Fractional seconds work: "wait 1.5" runs the app for 1500 ms and does
                    // nothing else.
                    millis = (long) (Double.parseDouble(word[1]) * 1000);
                    break;
                default:
                    throw new IllegalArgumentException("unknown input line: " + line);
            }
            settle(millis);
            // Screens are numbered from 1 after the start's screen 0, one per line that is not
            // skipped.
            show(step++);
        }
    }

    /** As on a device (ART), Retrofit calls back on the main thread: its platform is Android. */
    public static void retrofitOnMainThread() throws ClassNotFoundException {
        // Retrofit's Platform picks Android when java.vm.name is Dalvik as it initializes; the
        // property is set only around the Class.forName call that runs that initializer, then
        // restored.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        Class.forName("retrofit2.Platform");
        System.setProperty("java.vm.name", vm);
    }

    /**
     * Runs the main looper (and its clock) for the given time while the stand-ins answer, drawing each
     * frame as the screen does (drawers settle and view animations run as they draw), then launches
     * what the app started.
     */
    private void settle(long millis) throws Exception {
        // end is wall-clock time, and bound caps the extra running at one minute past it. Example:
        // a 3000 ms step with a progress dialog shown throughout runs for 63 s, while one without
        // a dialog stops near 3 s.
        long end = System.currentTimeMillis() + millis, bound = end + 60000;
        do {
            // Each 20 ms of looper time is matched by 20 ms of real time, so work on other threads
            // keeps pace with the app's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (frame == null) frame = new Canvas(Bitmap.createBitmap(top.getWindow().getDecorView().getWidth(), top.getWindow().getDecorView().getHeight(), Bitmap.Config.ARGB_8888));
            // Surfaces are created before drawing, so a SurfaceView laid out since the last frame
            // draws its posted image.
            surfaces(window());
            window().draw(frame);
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end || System.currentTimeMillis() < bound && busy());
        // Only one started activity is taken per settle; the nested settle below takes the next
        // one, so chains of starts are followed one by one.
        Intent next = shadowOf(top).getNextStartedActivity();
        // If top has finished, the activity under it becomes top again; with an empty stack the
        // finished one stays as top.
        if (top.isFinishing() && !task.isEmpty()) {
            top = task.pop();
        }
        if (next != null && next.getComponent() != null) {
            // A finishing top is not pushed, so it is never returned to.
            if (!top.isFinishing()) task.push(top);
            // Built with the app's own intent so its extras reach it, then settled for 1.5 s,
            // which also launches whatever it starts in turn.
            top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle(1500);
        }
    }

    /** A progress dialog of the app shows: a dialog on top with a progress bar shown. */
    private boolean busy() {
        // A shown ProgressBar in the activity's own window doesn't count; only one in a dialog
        // window does.
        return window() != top.getWindow().getDecorView() && find(window(), v -> v instanceof ProgressBar) != null;
    }

    private static void network(Application app, boolean up) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Wi-Fi and mobile both get the same state, so a check of either one sees it.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                    up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
        // The Wi-Fi network is the active one while it is up; with no network up there is none.
        shadowOf(manager).setActiveNetworkInfo(up ? manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null);
        // Sticky, as the system's: a receiver registered later hears the current state.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the receivers now rather than at the next settle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window on top: the dialog shown last that still shows, else the activity's. */
    private View window() {
        // The list of shown dialogs may hold dismissed ones, hence the newest-first search and the
        // isShowing check.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
        }
        return top.getWindow().getDecorView();
    }

    /** A tap on the view: a list row's click, else the click of the view or its nearest clickable parent. */
    private static void tap(View view, String text) {
        if (view == null) throw new IllegalArgumentException("no view shows " + text);
        // A view inside a list row is tapped as the row: the child directly under the AdapterView
        // is the row passed to performItemClick.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // Otherwise the click goes to the view or its nearest clickable ancestor; if none is
        // clickable, the tap does nothing.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
    }

    /** Whether the view or one inside it shows the text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        // Depth first; a match anywhere inside counts, whether that view is shown or not.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The resource id of the id name (the app's, the kits' and the libraries' share one table). */
    private static int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** The first view shown that matches. */
    private static View find(View view, Predicate<View> match) {
        // Pre-order and depth first; isShown also needs every ancestor to be visible, so views in
        // a hidden branch never match.
        if (view.isShown() && match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The display's part for a SurfaceView (the Zentario item's venue map draws on one): the system
     * creates its surface, of the view's size, once the view is laid out, and the screen shows what
     * was last posted to it where the view stands.
     */
    @Implements(SurfaceView.class)
    public static class Display extends ShadowSurfaceView {
        /**
         * The SurfaceView being shadowed; its size decides the size of the buffers and of the
         * surface.
         */
        @RealObject private SurfaceView view;
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                // False until create() runs, so code that waits for a valid surface doesn't draw
                // early.
                return created;
            }
        };
        /**
         * Two buffers: the app draws into drawn and posting swaps them, so dispatchDraw shows the
         * last posted frame rather than the one being drawn.
         */
        private Bitmap drawn, posted;
        /**
         * Volatile since the surface's isValid may be read on the app's drawing thread while
         * create() sets it on the main thread.
         */
        private volatile boolean created;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // A new buffer is made on the first lock or when the view's size has changed;
                // otherwise the buffer is reused.
                if (drawn == null || drawn.getWidth() != view.getWidth() || drawn.getHeight() != view.getHeight()) {
                    drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                }
                return new Canvas(drawn);
            }

            @Override
            public synchronized void unlockCanvasAndPost(Canvas canvas) {
                Bitmap shown = posted;
                posted = drawn;
                drawn = shown;
            }

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Implementation
        protected void dispatchDraw(Canvas canvas) {
            synchronized (holder) {
                // Nothing is drawn until the app has posted a frame.
                if (posted != null) canvas.drawBitmap(posted, 0, 0, null);
            }
        }

        void create() {
            // Runs once, and only after layout has given the view a width; surfaces() calls it on
            // every frame until then.
            if (created || view.getWidth() == 0) return;
            created = true;
            // surfaceCreated goes to every callback before surfaceChanged reports the view's size,
            // the order the system uses.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
    }

    /**
     * The browser's part for a WebView: Robolectric runs no page, so the screen lists the page's
     * address and the JavaScript calls the app makes on it, the last of each function.
     */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        private String address;
        /**
         * Keyed by the URL up to its first "(", so a later call of a function replaces the earlier
         * one yet keeps its first-seen place. Example: "javascript:map.panTo(1,2)" is kept under
         * "javascript:map.panTo". All access locks this map.
         */
        private final Map<String, String> calls = new LinkedHashMap<>();

        @Override
        @Implementation
        protected void loadUrl(String url) {
            // Robolectric's own record of the loaded URL is kept as well.
            super.loadUrl(url);
            synchronized (calls) {
                if (url.startsWith("javascript:")) calls.put(url.split("\\(", 2)[0], url);
                else address = url;
            }
        }

        /** The page's address: the last URL loaded that is no JavaScript call. */
        public String address() {
            synchronized (calls) {
                return address;
            }
        }

        /** The last call of the function (such as "javascript:map.panTo"), or null. */
        public String call(String function) {
            synchronized (calls) {
                return calls.get(function);
            }
        }

        void print() {
            synchronized (calls) {
                if (address != null) System.out.println("  [page] " + address);
                for (String call : calls.values()) System.out.println("  [call] " + call);
                // Calls are cleared after printing so each screen lists only those made since the
                // last one; the address stays.
                calls.clear();
            }
        }
    }

    /** Creates the surfaces of the SurfaceViews laid out in the window. */
    private static void surfaces(View view) {
        // Shadow.extract gives a Display because the class config registers that shadow for
        // SurfaceView.
        if (view instanceof SurfaceView) ((Display) Shadow.extract(view)).create();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) surfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Puts the QR code of the text before the code scanner's camera (the stand-in's image setting). */
    private static void camera(String text) throws Exception {
        // A 200 by 200 QR code, drawn pixel by pixel from the matrix as black on white, saved as a
        // PNG and named in the CodeScanner.IMAGE_PROPERTY system property.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) image.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        // The target directory must exist, as it must for the screen images.
        File file = new File("target/app-start-camera.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(CodeScanner.IMAGE_PROPERTY, file.getAbsolutePath());
    }

    private void show(int step) throws Exception {
        View window = window();
        System.out.println("== screen " + step + ": " + top.getClass().getSimpleName()
                + (window != top.getWindow().getDecorView() ? " (dialog)" : ""));
        print(window);
        // The image shows only the window on top, at its laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app-start-" + step + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // A hidden view and everything inside it print nothing.
        if (!view.isShown()) return;
        // A WebView prints its address and the calls since the last screen, taken from the Page
        // shadow.
        if (view instanceof WebView) ((Page) Shadow.extract(view)).print();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
