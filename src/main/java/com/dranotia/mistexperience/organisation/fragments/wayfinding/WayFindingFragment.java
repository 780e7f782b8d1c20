/*
 * Hosts an indoor map fragment, chosen by a map key, and layers live data on it: asset and
 * SDK-client markers refreshed by three 30-second timers through REST callbacks, banner
 * notifications when the device enters a zone or comes near a virtual beacon, and help-request
 * bubbles driven by Firebase callbacks. The lifecycle order matters. onCreate logs in, starts the
 * timers and a handler thread; onCreateView binds views and creates the lists; onViewCreated reads
 * the arguments and the map key; onActivityCreated loads the map. Map callbacks fill the shared
 * state (ppm, currentMstPoint, siteId, mapId, the virtual-beacon map) that the marker, distance
 * and help code read. Each marker is keyed by a string (asset id, uuid plus "_sdk" or uuid plus
 * "_help") so a later refresh can remove it.
 */
package com.dranotia.mistexperience.organisation.fragments.wayfinding;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.dranotia.android.BatteryUsage;
import com.dranotia.android.ErrorType;
import com.dranotia.android.IndoorLocationManager;
import com.dranotia.android.MistPoint;
import com.dranotia.android.MistVirtualBeacon;
import com.dranotia.android.MistZone;
import com.dranotia.mistexperience.MainApplication;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.firebase.FirebaseInteraction;
import com.dranotia.mistexperience.firebase.FirebaseManager;
import com.dranotia.mistexperience.main.MainActivity;
import com.dranotia.mistexperience.model.FirebaseModel;
import com.dranotia.mistexperience.model.PersonaModel;
import com.dranotia.mistexperience.model.contentjson.ContentJson;
import com.dranotia.mistexperience.model.schemejson.SchemeJson;
import com.dranotia.mistexperience.organisation.fragments.notification.NotificationFragment;
import com.dranotia.mistexperience.organisation.fragments.profile.model.Profile;
import com.dranotia.mistexperience.organisation.fragments.settings.SettingsFragment;
import com.dranotia.mistexperience.organisation.fragments.wayfinding.adapter.VBeaconListAdapter;
import com.dranotia.mistexperience.organisation.fragments.wayfinding.model.VBeaconItem;
import com.dranotia.mistexperience.util.AppConstants;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.dranotia.mistexperience.util.Utils;
import com.dranotia.mstwayfindingkit.listeners.MSTWayfindingListener;
import com.dranotia.mstwayfindingkit.maps.BaseMapFragment;
import com.dranotia.mstwayfindingkit.maps.ZentarioMap;
import com.dranotia.mstwayfindingkit.maps.MicelloMap;
import com.dranotia.mstwayfindingkit.maps.MistManager;
import com.dranotia.mstwayfindingkit.maps.MistMap;
import com.dranotia.restkit.model.BleAssets;
import com.dranotia.restkit.model.DiscoveredAssets;
import com.dranotia.restkit.model.SdkClientInfo;
import com.dranotia.restkit.model.SdkClients;
import com.dranotia.restkit.rest.MSTAPICalls;
import com.dranotia.restkit.util.MSTBleAssetsCallback;
import com.dranotia.restkit.util.MSTDiscoveredAssetsCallback;
import com.dranotia.restkit.util.MSTMapSdkClientsCallback;
import com.dranotia.restkit.util.MSTRestKitCallback;
import com.dranotia.restkit.util.MSTSdkClientInfoCallback;
import com.dranotia.restkit.util.MSTSdkClientsCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the map listener, the Firebase interaction and six REST callback interfaces, so every
 * asynchronous result lands directly in this fragment. Instances built with the list constructor
 * also serve as EventBus payloads that carry a notification list.
 */
public class WayFindingFragment extends Fragment implements View.OnClickListener, MSTWayfindingListener, FirebaseInteraction,
        MSTRestKitCallback, MSTBleAssetsCallback, MSTSdkClientsCallback, MSTMapSdkClientsCallback, MSTDiscoveredAssetsCallback, MSTSdkClientInfoCallback {

    /**
     * Also used as the child-fragment tag under which loadMap stores the map fragment and later
     * finds it again.
     */
    public static final String TAG = "WayFindingFragment";
    private static final String EMAIL = "devices@vendor.example";
    private static final String PASSWORD = "YOUR_PASSWORD";
    /**
     * Each value is both the type selector passed to showAppNotification and the id given to
     * notify(), so an arrival notification and a help notification for the same uuid tag sit side
     * by side in the drawer.
     */
    private static final int ARRIVAL_NOTIFICATION_IDENTIFIER = 1;
    private static final int HELP_NOTIFICATION_IDENTIFIER = 2;
    private static final String BASE_URL = "https://api.vendor.example/api/v1/";
    /**
     * Passed to Utils.registerNotificationChannel on every showAppNotification call, together with
     * the description and channel id below.
     */
    public static final String NOTIFICATION_CHANNEL_NAME = "MIST_REQUEST_CHANNEL";
    public static final String NOTIFICATION_CHANNEL_DESC = "You will get the help and welcome notifications on this channel.";
    private static final String NOTIFICATION_CHANNEL_ID = "MIST_CHANNEL";
    /**
     * Set by didEnterZone and didRangeVirtualBeacon just before they call showNotification. It
     * picks the throttled path there and decides which id the banner tap handlers record on
     * dismissal. Both banner kinds share it, so the most recent trigger's mode applies to both.
     */
    private boolean isCustomNotification = false;
    /**
     * Maps a beacon id to the time in milliseconds when its banner was last shown or dismissed. In
     * custom mode a new banner for that id waits until this time plus the custom interval has
     * passed.
     */
    private HashMap<String, Long> vbleNotificationTimeMap = new HashMap<>();
    /**
     * Zone counterpart of vbleNotificationTimeMap, read with the custom zone interval.
     */
    private HashMap<String, Long> zoneNotificationTimeMap = new HashMap<>();

    @BindColor(R.color.zone_color)
    int zoneColor;
    @BindColor(R.color.vb_color)
    int vbColor;
    @BindColor(R.color.black)
    int blackColor;
    /**
     * Read from the arguments in onViewCreated. obtainMapKey uses its menu as the fallback source
     * of the map key.
     */
    private ContentJson contentJson;
    /**
     * Assigned only in loadMap. It is null before onActivityCreated and stays null for an
     * unsupported key, which is why the remove helpers test it.
     */
    BaseMapFragment baseMap;
    private Unbinder unbinder;

    public enum AlertType {
        bluetooth, network, location
    }

    /**
     * Selects the banner (beacon or zone) that showNotification, showNotificationView and
     * dismissCurrentNotificationView act on.
     */
    public enum NotificationType {
        vble, zone
    }


    public enum NotificationFrequencyType {
        always, custom, none
    }

    /**
     * Message texts appended each time a banner is shown. They are handed to NotificationFragment,
     * and their combined sizes give the badge count.
     */
    private ArrayList<String> vBeaconNotificationList;
    private ArrayList<String> zoneNotificationList;
    /**
     * Starts at (0, 0) until the first location update. requestHelp and onMapAdded send whatever
     * point is held at that moment.
     */
    MistPoint currentMstPoint = new MistPoint(0d, 0d);
    /**
     * Keyed by vbID and rebuilt on every onVirtualBeaconListUpdated. didRangeVirtualBeacon reads
     * each beacon's message and URL from here.
     */
    public HashMap<String, MistVirtualBeacon> mstVirtualBeaconMap = new HashMap<>();
    private LayoutInflater layoutInflater;
    /**
     * One dialog is created in init and reused by showWebViewWindow, which swaps its content view
     * each time.
     */
    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    private String mapKey;
    int i = 1;
    private int notificationCount = 0;
    /**
     * Lets onRelativeLocationUpdated push the map info to Firebase once, on the first usable
     * location.
     */
    private boolean isUpdatingFirstTimeToFirebase = true;
    /**
     * Held while onHelpRequest rebuilds the help markers, so two batches do not interleave.
     */
    final ReentrantLock lock = new ReentrantLock();
    private View viewRequestView, viewRequestAccepted;
    private ArrayList<VBeaconItem> virtualBeaconItems;
    /**
     * Ids of the current map, set in onMapUpdated and sent with the REST fetches. Both start as
     * empty strings.
     */
    private String siteId = "", mapId = "";
    /**
     * Each timer runs one fixed-rate polling task started in updateBleAndSdkStatus and is
     * cancelled in onDestroy.
     */
    private Timer bleTimer;
    private Timer sdkTimer;
    private Timer discoveredTimer;
    /**
     * Items drawn by earlier refreshes. The next refresh and the remove helpers use their ids to
     * take those markers off the map before anything new is drawn.
     */
    private ArrayList<BleAssets> bleAssetsArrayList;
    private ArrayList<SdkClients> sdkClientsArrayList;
    /**
     * Customers already announced with a system notification. isAlreadyRequested reads it to
     * suppress repeats, and addNewHelpRequests keeps it free of duplicate uuids.
     */
    private ArrayList<PersonaModel> pendingHelpRequest;
    /**
     * Taken from the latest location or map update and 0 until then. Marker code divides positions
     * by it, and a double divided by 0 gives infinity or NaN rather than an exception.
     */
    private double ppm;
    private String vBleMessageToBeDisplayed = "";
    private String zoneMessageToBeDisplayed = "";
    private String vbleBeaconName = "";
    private String zoneBeaconName = "";
    private long vBleNotificationTime = 0L;
    private long zoneNotificationTime = 0L;
    /**
     * Pixel distances from dimension resources. The beacon and zone banners slide down by these
     * amounts when shown.
     */
    private float vble_distance;
    private float zone_distance;
    /**
     * The looper thread and its handler are created in onCreate and released in onDestroyView.
     */
    private Handler sdkHandler;
    private HandlerThread sdkHandlerThread;
    /**
     * True while NotificationFragment is showing. While it is true, the trigger handlers post each
     * list update over EventBus.
     */
    private boolean isNotificationFragmentLaunched = false;
    private String invitationSecret;
    private String invitationName;
    private SchemeJson schemeJson;
    /**
     * Set only by the list constructor. newInstance passes null, so fragments built that way hold
     * a null list here.
     */
    public ArrayList<String> notificationList = new ArrayList<>();
    private MainApplication mainApplication;
    private NotificationFragment notificationFragment;
    private HashMap<String, Boolean> clientMap = new HashMap<>();
    private ArrayList<DiscoveredAssets> discoveredAssetsArrayList;
    private HashMap<String, Boolean> assetsMap = new HashMap<>();
    private boolean isMapAdded = false;
    /**
     * Marker icons decoded by loadAssets. When a file is absent the icon stays null and the marker
     * keeps its layout's own image.
     */
    private Bitmap discoveredBitmap = null;
    private Bitmap namedBitmap = null;

    /**
     * The views below are bound by ButterKnife in onCreateView and reset by unbind in
     * onDestroyView, so code that can run after that must tolerate null.
     */
    @BindView(R.id.map_frame)
    FrameLayout mapFrame;
    @BindView(R.id.rel_parent)
    FrameLayout relativeFrame;
    @BindView(R.id.fab_options)
    ImageView fabOptions;
    @BindView(R.id.img_info)
    ImageView imgInfo;
    @BindView(R.id.img_notifi)
    ImageView imgNotification;
    @BindView(R.id.img_prof)
    ImageView imgProfile;
    @BindView(R.id.img_cancel)
    ImageView imgCancel;
    @BindView(R.id.img_more)
    ImageView imgMore;
    @BindView(R.id.txt_view_count)
    TextView textViewCount;
    @BindView(R.id.txt_view_count_notifi)
    TextView textViewCountNotifi;
    /**
     * Options panel. Its visibility decides whether the floating badge or the in-panel badge is
     * shown.
     */
    @BindView(R.id.ll_options)
    LinearLayout llOptions;
    @BindView(R.id.ll_vbeacon_recycler)
    LinearLayout llVBeaconLayout;
    /**
     * Beacon and zone banners. Each banner's tag holds the id it currently shows, or the empty
     * string when it is hidden.
     */
    @BindView(R.id.ll_vble)
    LinearLayout llVbleNotification;
    @BindView(R.id.ll_zone)
    LinearLayout llZoneNotification;
    @BindView(R.id.img_rv_cancel)
    ImageView imgRvCancel;
    @BindView(R.id.rv_vBeacon_list)
    RecyclerView revBeaconList;
    @BindView(R.id.vble_message)
    TextView txtVbleMessage;
    @BindView(R.id.zone_message)
    TextView txtZoneMessage;
    @BindView(R.id.zone_name)
    TextView txtZoneName;
    /**
     * Container for both banners. It is shown with the first banner and hidden again once both
     * banners are gone.
     */
    @BindView(R.id.ll_notification_wrapper)
    FrameLayout llNotificationWrapper;
    @BindView(R.id.notification_frame)
    FrameLayout notificationFrame;
    @BindView(R.id.rel_notification)
    RelativeLayout relNotification;

    public WayFindingFragment() {
        // Required empty public constructor
    }

    /**
     * Only stores the list. The trigger handlers use this constructor to build an EventBus
     * payload, and newInstance uses it with null.
     */
    public WayFindingFragment(ArrayList<String> notificationList) {
        this.notificationList = notificationList;
    }

    /**
     * Packs all arguments into a Bundle so they survive recreation. onCreate and onViewCreated
     * read them back under these same keys.
     */
    public static WayFindingFragment newInstance(String invitationSecret, String invitationName, SchemeJson schemeJson, ContentJson contentJson, String mapKey) {
        WayFindingFragment wayFindingFragment = new WayFindingFragment(null);
        Bundle bundle = new Bundle();
        bundle.putString("invitation_secret", invitationSecret);
        bundle.putString("invitation_name", invitationName);
        bundle.putSerializable("scheme_json", schemeJson);
        bundle.putSerializable("content_json", contentJson);
        bundle.putString("map_key", mapKey);
        wayFindingFragment.setArguments(bundle);
        return wayFindingFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_way_finding, container, false);
        // Binding has to come before init, which sets tags on the bound banner views and sizes
        // from resources.
        unbinder = ButterKnife.bind(this, view);
        init();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutInflater = LayoutInflater.from(getActivity());
        // The arguments must be read before obtainMapKey runs, because its fallback walks
        // contentJson's menu.
        schemeJson = (SchemeJson) getArguments().getSerializable("scheme_json");
        contentJson = (ContentJson) getArguments().getSerializable("content_json");
        mapKey = obtainMapKey();
        setUpSchemeColors();
        // checkIfHelpNeeded runs after checkIfAssociate and can only hide the button. The profile
        // button therefore ends up visible only for a non-associate with help enabled.
        checkIfAssociate();
        checkIfHelpNeeded();
        loadAssets();
    }

    /**
     * Scans the downloaded-files folder for named.png and discovered.png and decodes them as
     * marker icons. listFiles() returns null when the path is not a readable directory, in which
     * case both icons stay null and the markers use their default images.
     */
    private void loadAssets() {
        String downloadedFiles = SharedPrefsUtils.getDownloadedFilesPath(getActivity());
        File file = new File(downloadedFiles);
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        for (File file1 : files) {
            if (file1.getName().equals("named.png")) {
                namedBitmap = BitmapFactory.decodeFile(file1.getAbsolutePath());
            }
            if (file1.getName().equals("discovered.png")) {
                discoveredBitmap = BitmapFactory.decodeFile(file1.getAbsolutePath());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The invitation secret later reaches MistMap.newInstance or MicelloMap.newInstance in
        // loadMap.
        invitationSecret = getArguments().getString("invitation_secret");
        invitationName = getArguments().getString("invitation_name");

        // Registers this fragment with the shared FirebaseManager, so arrival and help callbacks
        // arrive here.
        FirebaseManager.getInstance(getActivity()).setFirebaseInteraction(this);

        // The login result comes back through onSuccess or onFailure, which only log it.
        login();

        mainApplication = (MainApplication) getActivity().getApplication();
        // A dedicated thread with its own looper. It is quit safely in onDestroyView.
        sdkHandlerThread = new HandlerThread("SDKHandler");
        sdkHandlerThread.start();
        sdkHandler = new Handler(sdkHandlerThread.getLooper());
        // The timers must exist before updateBleAndSdkStatus schedules on them. Their first ticks
        // fire at once, possibly before the lists and the map exist, which the null checks in the
        // remove helpers allow for.
        initializingTimers();
        updateBleAndSdkStatus();
    }

    /**
     * Called from onCreateView right after binding. It creates the lists that hold the drawn
     * markers and pending help, and the one reusable dialog.
     */
    private void init() {
        vBeaconNotificationList = new ArrayList<>();
        zoneNotificationList = new ArrayList<>();
        bleAssetsArrayList = new ArrayList<>();
        sdkClientsArrayList = new ArrayList<>();
        pendingHelpRequest = new ArrayList<>();
        discoveredAssetsArrayList = new ArrayList<>();
        builder = new AlertDialog.Builder(getActivity());
        alertDialog = builder.create();
        // An empty tag means no banner of that kind is on screen. showNotification compares the
        // tag with the incoming id to avoid re-showing the same one.
        llVbleNotification.setTag("");
        llZoneNotification.setTag("");
        // getDimensionPixelSize converts the dimension to whole pixels for the slide-in
        // animations.
        vble_distance = getResources().getDimensionPixelSize(R.dimen.vble_distance);
        zone_distance = getResources().getDimensionPixelSize(R.dimen.zone_distance);
    }

    private void initializingTimers() {
        bleTimer = new Timer();
        sdkTimer = new Timer();
        discoveredTimer = new Timer();
    }

    /**
     * Maps the one-letter environment code saved in preferences to a REST environment and logs in
     * with it. A code not listed here sends no login at all. Letter case matters: "G" and "g"
     * select different environments.
     */
    private void login() {
        if (SharedPrefsUtils.getEnvironment(getActivity()).equals("S"))
            MSTAPICalls.login(EMAIL, PASSWORD, MSTAPICalls.Environment.STAGING, this);
        else if (SharedPrefsUtils.getEnvironment(getActivity()).equals("P"))
            MSTAPICalls.login(EMAIL, PASSWORD, MSTAPICalls.Environment.PRODUCTION, this);
        else if (SharedPrefsUtils.getEnvironment(getActivity()).equals("E"))
            MSTAPICalls.login(EMAIL, PASSWORD, MSTAPICalls.Environment.EU, this);
        else if (SharedPrefsUtils.getEnvironment(getActivity()).equals("G"))
            MSTAPICalls.login(EMAIL, PASSWORD, MSTAPICalls.Environment.GCP_PRODUCTION, this);
        else if (SharedPrefsUtils.getEnvironment(getActivity()).equals("g"))
            MSTAPICalls.login(EMAIL, PASSWORD, MSTAPICalls.Environment.GCP_STAGING, this);
        else if (SharedPrefsUtils.getEnvironment(getActivity()).equals("M"))
            MSTAPICalls.login(EMAIL, PASSWORD, MSTAPICalls.Environment.AWS_EAST, this);
        else if (SharedPrefsUtils.getEnvironment(getActivity()).equals("C"))
            MSTAPICalls.login(EMAIL, PASSWORD, MSTAPICalls.Environment.GCP_CANADA, this);
        else if (SharedPrefsUtils.getEnvironment(getActivity()).equals("F"))
            MSTAPICalls.login(EMAIL, PASSWORD, MSTAPICalls.Environment.AWS_GOV, this);
        else if (SharedPrefsUtils.getEnvironment(getActivity()).equals("f"))
            MSTAPICalls.login(EMAIL, PASSWORD, MSTAPICalls.Environment.AWS_GOV_STAG, this);
        else if (SharedPrefsUtils.getEnvironment(getActivity()).equals("A"))
            MSTAPICalls.login(EMAIL, PASSWORD, MSTAPICalls.Environment.PROD_AU, this);
        else if (SharedPrefsUtils.getEnvironment(getActivity()).equals("c"))
            MSTAPICalls.login(EMAIL, PASSWORD, MSTAPICalls.Environment.CANARY_AWS_US, this);
        else if (SharedPrefsUtils.getEnvironment(getActivity()).equals("U"))
            MSTAPICalls.login(EMAIL, PASSWORD, MSTAPICalls.Environment.PRODUCTION_GCP_UK, this);
        else if (SharedPrefsUtils.getEnvironment(getActivity()).equals("Y"))
            MSTAPICalls.login(EMAIL, PASSWORD, MSTAPICalls.Environment.PRODUCTION_AWS_UAE, this);
    }


    /**
     * Login result. It is only logged, and nothing here waits on it.
     */
    @Override
    public void onSuccess(String message) {
        Log.d(TAG, message);
    }

    @Override
    public void onFailure(String error) {
        Log.d(TAG, error);
    }

    /**
     * Redraws SDK-client markers without checking a preference or a last-seen window. Markers from
     * earlier refreshes are removed first by uuid plus "_sdk". Nameless clients and this device's
     * own uuid are skipped, and an empty name is shown as "Anonymous".
     */
    @Override
    public void onSdkClientsReceived(ArrayList<SdkClients> sdkClients) {
        Log.d(TAG, "sdk client success");
        if (sdkClientsArrayList.size() > 0) {
            for (SdkClients clients : sdkClientsArrayList) {
                baseMap.removeCustomView(clients.getUuid() + "_sdk");
            }
        }

        for (SdkClients clients : sdkClients) {
            try {
                if (clients.getName() == null)
                    continue;

                if (clients.getUuid().equals(IndoorLocationManager.getMistUUID(getActivity()))) {
                    continue;
                }
                // Server coordinates are divided by ppm to give the map position. See ppm for the
                // case where it is still 0.
                double xInPixel = clients.getX() / ppm;
                double yInPixel = clients.getY() / ppm;
                MistPoint mstPoint = new MistPoint(xInPixel, yInPixel);
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.nu_sdk_client_view, null);
                TextView textView = view.findViewById(R.id.txt_name);
                textView.setText(clients.getName().equals("") ? "Anonymous" : clients.getName());
                baseMap.addCustomView(view, mstPoint, clients.getUuid() + "_sdk");
                sdkClientsArrayList.add(clients);
            } catch (NullPointerException ne) {
                Log.e(TAG, ne.getMessage());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Works only while the discovered-assets preference is on; otherwise it just clears the old
     * markers. Old markers are removed by id. Each asset that passes
     * Utils.isLastSeenInAGivenTimeFrame with window argument 2 is then drawn, labelled with its
     * MAC, and recorded for the next removal.
     */
    @Override
    public void onDiscoveredAssetsReceived(ArrayList<DiscoveredAssets> discoveredAssets) {
        if (SharedPrefsUtils.getDiscoveredAssetsState(getActivity())) {
            Log.d(TAG, "discovered assets success");

            if (discoveredAssetsArrayList.size() > 0) {
                for (DiscoveredAssets assets : discoveredAssetsArrayList) {
                    baseMap.removeCustomView(assets.get_id());
                }
            }

            int layout;
            // The two Mist keys use the nu_ layouts, and every other key uses the older layouts.
            if (mapKey.equals("WayfindingMist") ||
                    mapKey.equals("RequestForHelpMist")) {
                layout = R.layout.nu_discovered_assets_view;
            } else {
                layout = R.layout.discovered_assets_view;
            }
            for (DiscoveredAssets assets : discoveredAssets) {
                // Stale assets are skipped before any view is inflated.
                boolean isLastSeenInATimeFrame = Utils.isLastSeenInAGivenTimeFrame(assets.getLast_seen(), 2);
                if (!isLastSeenInATimeFrame)
                    continue;
                try {
                    double xInPixel = assets.getX() / ppm;
                    double yInPixel = assets.getY() / ppm;
                    MistPoint mstPoint = new MistPoint(xInPixel, yInPixel);
                    View view = LayoutInflater.from(getActivity()).inflate(layout, null);
                    TextView textView = view.findViewById(R.id.txt_name);
                    ImageView imageView = view.findViewById(R.id.img_discovered_asset);
                    textView.setText(assets.getMac());

                    if (discoveredBitmap != null) {
                        imageView.setImageBitmap(discoveredBitmap);
                    }

                    // Markers are added only for Mist and Zentario keys. For other keys the view
                    // is inflated but not placed, yet the asset is still added to the list.
                    if (mapKey.equals("WayfindingMist")
                            || mapKey.equals("RequestForHelpMist")) {
                        baseMap.addCustomView(view, mstPoint, assets.get_id());
                    } else if (mapKey.equals("WayfindingZentario")
                            || mapKey.equals("RequestForHelpZentario")) {
                        baseMap.addCustomView(view, mstPoint, assets.get_id());
                    }
                    discoveredAssetsArrayList.add(assets);
                } catch (NullPointerException ne) {
                    Log.e(TAG, ne.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        } else {
            removeDiscoveredAssets();
        }

    }

    /**
     * Named-asset counterpart of onDiscoveredAssetsReceived, gated by the BLE-assets preference.
     * Assets without a name, or outside the window argument 2, are skipped. Each marker shows the
     * asset name and the named.png icon when one was loaded.
     */
    @Override
    public void onBleAssetsReceived(ArrayList<BleAssets> bleAssets) {
        if (SharedPrefsUtils.getBleAssetsState(getActivity())) {
            Log.d(TAG, "ble success");
            if (bleAssetsArrayList.size() > 0) {
                for (BleAssets assets : bleAssetsArrayList) {
                    baseMap.removeCustomView(assets.get_id());
                }
            }
            int layout;
            if (mapKey.equals("WayfindingMist") ||
                    mapKey.equals("RequestForHelpMist")) {
                layout = R.layout.nu_named_assets_view;
            } else {
                layout = R.layout.named_assets_view;
            }
            for (BleAssets assets : bleAssets) {
                if (assets.getName() == null)
                    continue;

                // The same recency window as the discovered assets. It is checked after the name
                // test.
                boolean isLastSeenInATimeFrame = Utils.isLastSeenInAGivenTimeFrame(assets.getLast_seen(), 2);
                if (!isLastSeenInATimeFrame)
                    continue;
                try {
                    double xInPixel = assets.getX() / ppm;
                    double yInPixel = assets.getY() / ppm;
                    MistPoint mstPoint = new MistPoint(xInPixel, yInPixel);
                    View view = LayoutInflater.from(getActivity()).inflate(layout, null);
                    TextView textView = view.findViewById(R.id.txt_name);
                    ImageView imageView = view.findViewById(R.id.img_named_asset);
                    textView.setText(assets.getName());

                    if (namedBitmap != null) {
                        imageView.setImageBitmap(namedBitmap);
                    }

                    // As with discovered assets, only Mist and Zentario keys place the marker, but
                    // the asset is recorded either way.
                    if (mapKey.equals("WayfindingMist")
                            || mapKey.equals("RequestForHelpMist")) {
                        baseMap.addCustomView(view, mstPoint, assets.get_id());
                    } else if (mapKey.equals("WayfindingZentario")
                            || mapKey.equals("RequestForHelpZentario")) {
                        baseMap.addCustomView(view, mstPoint, assets.get_id());
                    }
                    // Recorded so the next refresh or removeBleAssets can remove this marker by
                    // its id.
                    bleAssetsArrayList.add(assets);
                } catch (NullPointerException ne) {
                    Log.e(TAG, ne.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        } else {
            removeBleAssets();
        }

    }

    /**
     * Result of invokeSdkClientsCallback on each SDK timer tick. It follows onSdkClientsReceived
     * but is gated by the SDK-clients preference, picks its layout by map key, and skips clients
     * outside the window argument 1. With the preference off it only clears the existing markers.
     */
    @Override
    public void onMapSdkClientReceived(ArrayList<SdkClients> sdkClients) {
        if (SharedPrefsUtils.getSDKClientsState(getActivity())) {
            Log.d(TAG, "sdk client success");
            if (sdkClientsArrayList.size() > 0) {
                for (SdkClients clients : sdkClientsArrayList) {
                    baseMap.removeCustomView(clients.getUuid() + "_sdk");
                }
            }
            int layout;
            if (mapKey.equals("WayfindingMist") ||
                    mapKey.equals("RequestForHelpMist")) {
                layout = R.layout.nu_sdk_client_view;
            } else {
                layout = R.layout.sdk_client_view;
            }
            for (SdkClients clients : sdkClients) {
                try {
                    if (clients.getName() == null)
                        continue;

                    if (clients.getUuid().equals(IndoorLocationManager.getMistUUID(getActivity()))) {
                        continue;
                    }

                    // This window argument is 1, narrower than the 2 used for assets.
                    boolean isLastSeenInATimeFrame = Utils.isLastSeenInAGivenTimeFrame(clients.getLast_seen(), 1);
                    if (!isLastSeenInATimeFrame)
                        continue;

                    double xInPixel = clients.getX() / ppm;
                    double yInPixel = clients.getY() / ppm;
                    MistPoint mstPoint = new MistPoint(xInPixel, yInPixel);
                    View view = LayoutInflater.from(getActivity()).inflate(layout, null);
                    ImageView imageViewSdk = view.findViewById(R.id.img_sdk);
                    TextView textView = view.findViewById(R.id.txt_name);
                    textView.setText(clients.getName().equals("") ? "Anonymous" : clients.getName());

                    // The "_sdk" suffix keeps client keys apart from asset ids and help bubbles on
                    // the same map.
                    baseMap.addCustomView(view, mstPoint, clients.getUuid() + "_sdk");

                    sdkClientsArrayList.add(clients);
                } catch (NullPointerException ne) {
                    Log.e(TAG, ne.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        } else {
            removeSDKClients();
        }

    }

    /**
     * Reply to invokeSdkClientsInfoCallback. It is only logged.
     */
    @Override
    public void onSdkClientInfoReceived(SdkClientInfo sdkClientInfo) {
        Log.d(TAG, "SDK Client Info Received");
    }

    /**
     * Public hook that clears each marker group whose preference is now off. Groups still switched
     * on are left for their next timer tick to refresh.
     */
    public void updateAssetsandClientsStatus() {

        if (!SharedPrefsUtils.getBleAssetsState(getActivity())) {
            removeBleAssets();
        }
        if (!SharedPrefsUtils.getSDKClientsState(getActivity())) {
            removeSDKClients();
        }
        if (!SharedPrefsUtils.getDiscoveredAssetsState(getActivity())) {
            removeDiscoveredAssets();
        }
    }

    /**
     * Schedules three tasks that each fire at once and then every 30000 ms (30 s). Each task
     * checks its preference on the timer thread, posts to the main looper, and checks again there
     * because the setting can change in between. Timer.schedule throws IllegalStateException on a
     * cancelled timer or an already scheduled task, and the catch logs that.
     */
    public void updateBleAndSdkStatus() {
        try {
            bleTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (SharedPrefsUtils.getBleAssetsState(getActivity())) {
                        // REST calls and marker changes are moved from the timer thread to the
                        // main looper.
                        Handler recurringHandler = new Handler(Looper.getMainLooper());
                        recurringHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (SharedPrefsUtils.getBleAssetsState(getActivity())) {
                                    if (siteId != null) {
                                        invokeBleAssetsCallback();
                                    } else {
                                        Log.e(TAG, "updateBleAndSdkStatus() method, " + "Empty Site Id");
                                    }
                                } else {
                                    removeBleAssets();
                                }
                            }
                        });
                    } else {
                        removeBleAssets();
                    }
                }
            }, 0, 30000);

            sdkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (SharedPrefsUtils.getSDKClientsState(getActivity())) {
                        Handler recurringHandler = new Handler(Looper.getMainLooper());
                        recurringHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (SharedPrefsUtils.getSDKClientsState(getActivity())) {
                                    if (siteId != null) {
                                        // Both SDK requests use the same siteId, one after the
                                        // other.
                                        invokeSdkClientsCallback();
                                        invokeSdkClientsInfoCallback();
                                    } else {
                                        Log.e(TAG, "updateBleAndSdkStatus() method, " + "Empty Site Id");
                                    }
                                } else {
                                    removeSDKClients();
                                }
                            }
                        });
                    } else {
                        removeSDKClients();
                    }
                }
            }, 0, 30000);

            // Discovered assets use their own timer, so cancelling one group does not stop the
            // others.
            discoveredTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (SharedPrefsUtils.getDiscoveredAssetsState(getActivity())) {
                        Handler recurringHandler = new Handler(Looper.getMainLooper());
                        recurringHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (SharedPrefsUtils.getDiscoveredAssetsState(getActivity())) {
                                    if (siteId != null) {
                                        invokeDiscoveredAssetsCallback();
                                    } else {
                                        Log.e(TAG, "updateBleAndSdkStatus() method, " + "Empty Site Id");
                                    }
                                } else {
                                    removeDiscoveredAssets();
                                }
                            }
                        });
                    } else {
                        removeDiscoveredAssets();
                    }
                }
            }, 0, 30000);
        } catch (IllegalStateException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * The result arrives in onBleAssetsReceived.
     */
    private void invokeBleAssetsCallback() {
        MSTAPICalls.getBleAssets(siteId, this);
    }

    /**
     * Requests clients for the current site and map. The result arrives in onMapSdkClientReceived.
     */
    private void invokeSdkClientsCallback() {
        MSTAPICalls.getMapSdkClients(siteId, mapId, this);
    }

    /**
     * The result arrives in onDiscoveredAssetsReceived.
     */
    private void invokeDiscoveredAssetsCallback() {
        MSTAPICalls.getDiscoveredAssets(siteId, mapId, this);
    }

    /**
     * The result arrives in onSdkClientInfoReceived, which only logs it.
     */
    private void invokeSdkClientsInfoCallback() {
        MSTAPICalls.getSdkClientInfo(siteId, "YOUR_SDK_CLIENT_UUID", this);
    }

    /**
     * Removes the markers recorded by earlier refreshes. Both null checks cover timer ticks that
     * run before init or loadMap.
     */
    private void removeBleAssets() {
        if (bleAssetsArrayList != null && baseMap != null) {
            for (BleAssets assets : bleAssetsArrayList) {
                baseMap.removeCustomView(assets.get_id());
            }
        }
    }

    /**
     * Keys must match the uuid plus "_sdk" form used when the client markers were added.
     */
    private void removeSDKClients() {
        if (sdkClientsArrayList != null && baseMap != null) {
            for (SdkClients clients : sdkClientsArrayList) {
                baseMap.removeCustomView(clients.getUuid() + "_sdk");
            }
        }
    }

    /**
     * Discovered-asset counterpart of removeBleAssets, keyed by asset id.
     */
    private void removeDiscoveredAssets() {
        if (discoveredAssetsArrayList != null && baseMap != null) {
            for (DiscoveredAssets assets : discoveredAssetsArrayList) {
                baseMap.removeCustomView(assets.get_id());
            }
        }
    }

    /**
     * The map key is the clicked menu item's id, else the first menu id that appears in
     * AppConstants.WAY_FINDING_KEYS, in menu order.
     */
    private String obtainMapKey() {
        if (getArguments().getString("map_key") != null) {
            return getArguments().getString("map_key");
        }
        List wayFindingList = Arrays.asList(AppConstants.WAY_FINDING_KEYS);
        for (int i = 0; i < contentJson.getMenu().length; i++) {
            String id = contentJson.getMenu()[i].getId();
            if (wayFindingList.contains(id)) {
                return id;
            }
        }
        // This value matches none of loadMap's keys, so loadMap shows the invalid-key snackbar,
        // and the marker code falls to the older layouts.
        return "random_map_key";
    }

    /**
     * Tints the options panel and the FAB with the scheme's primary colour, using PorterDuff ADD
     * on the drawable. Color.parseColor throws IllegalArgumentException for an unrecognised
     * string; the catch keeps the default colours in that case.
     */
    private void setUpSchemeColors() {
        try {
            llOptions.setBackgroundColor(Color.parseColor(schemeJson.getScheme().getPrimary_color()));
            Drawable drawable = fabOptions.getDrawable();
            drawable.setColorFilter(Color.parseColor(schemeJson.getScheme().getPrimary_color()),
                    PorterDuff.Mode.ADD);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Can only hide the profile button, never show it.
     */
    private void checkIfHelpNeeded() {
        boolean isHelpNeeded = SharedPrefsUtils.getIfHelpNeeded(getContext());
        if (!isHelpNeeded) {
            imgProfile.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the profile button for associates and shows it otherwise. checkIfHelpNeeded may hide
     * it again afterwards.
     */
    private void checkIfAssociate() {
        if (SharedPrefsUtils.isAssociate(getActivity())) {
            imgProfile.setVisibility(View.GONE);
        } else if (!SharedPrefsUtils.isAssociate(getActivity())) {
            imgProfile.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Matched by unregister in onStop, so events are received only while the fragment is
        // started.
        EventBus.getDefault().register(this);
        // The shared manager is disconnected first, and then its battery mode is set to high
        // accuracy.
        MistManager.newInstance(getActivity()).disconnect();
        MistManager.newInstance(getActivity()).setBatteryUsage(BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // loadMap needs mapKey, which onViewCreated has already set, and setUpClickListeners needs
        // the bound views.
        loadMap();
        setUpClickListeners();
    }

    /**
     * Picks the map fragment class by map key. A child fragment already held under TAG is reused;
     * otherwise a new one replaces the contents of map_frame. The listener is set in both branches
     * so map callbacks reach this fragment instance. Any other key leaves baseMap null and shows a
     * snackbar.
     */
    private void loadMap() {
        if (mapKey.equals("WayfindingMist") ||
                mapKey.equals("RequestForHelpMist")) {
            baseMap = (MistMap) getChildFragmentManager().
                    findFragmentByTag(TAG);
            if (baseMap == null) {
                baseMap = MistMap.newInstance(invitationSecret);
                // commit() is asynchronous, so the map attaches later; the map callbacks drive
                // everything that follows.
                getChildFragmentManager().beginTransaction().replace(R.id.map_frame, baseMap, TAG).commit();
                baseMap.setMstWayfindingListener(this);
            } else {
                baseMap.setMstWayfindingListener(this);
            }

        } else if (mapKey.equals("WayfindingMicello") ||
                mapKey.equals("RequestForHelpMicello")) {
            baseMap = (MicelloMap) getChildFragmentManager().
                    findFragmentByTag(TAG);
            if (baseMap == null) {
                baseMap = MicelloMap.newInstance(invitationSecret);
                getChildFragmentManager().beginTransaction().replace(R.id.map_frame, baseMap, TAG).commit();
                baseMap.setMstWayfindingListener(this);
            } else {
                baseMap.setMstWayfindingListener(this);
            }

        } else if (mapKey.equals("WayfindingZentario") ||
                mapKey.equals("RequestForHelpZentario")) {
            baseMap = (ZentarioMap) getChildFragmentManager().
                    findFragmentByTag(TAG);
            if (baseMap == null) {
                baseMap = new ZentarioMap();
                // The static SDK token is set before the new ZentarioMap's transaction is
                // committed.
                ZentarioMap.setSdkToken(SharedPrefsUtils.readSdkToken(getContext()));
                getChildFragmentManager().beginTransaction().replace(R.id.map_frame, baseMap, TAG).commit();
                baseMap.setMstWayfindingListener(this);
            } else {
                baseMap.setMstWayfindingListener(this);
            }
        } else {
            // unsupported map key
            showInvalidMapMessage("Invalid Map Key ! Map cannot be loaded.");
        }
    }

    /**
     * The snackbar stays until its Close action is tapped.
     */
    private void showInvalidMapMessage(String message) {
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        }).setActionTextColor(getResources().getColor(R.color.white));
        snackbar.show();
    }

    private void setUpClickListeners() {
        fabOptions.setOnClickListener(this);
        imgCancel.setOnClickListener(this);
        imgInfo.setOnClickListener(this);
        imgNotification.setOnClickListener(this);
        imgProfile.setOnClickListener(this);
        imgRvCancel.setOnClickListener(this);
        relNotification.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab_options:
                // Opening the panel hides the FAB, the more icon and the floating badge together.
                if (llOptions.getVisibility() == View.GONE) {
                    llOptions.setVisibility(View.VISIBLE);
                    fabOptions.setVisibility(View.GONE);
                    imgMore.setVisibility(View.GONE);
                    textViewCount.setVisibility(View.GONE);
                }
                break;
            case R.id.img_cancel:
                llOptions.setVisibility(View.GONE);
                fabOptions.setVisibility(View.VISIBLE);
                imgMore.setVisibility(View.VISIBLE);
                // The floating badge comes back only when there are unread notifications and the
                // map has been added.
                if (notificationCount > 0 && isMapAdded) {
                    textViewCount.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.img_info:
                llVBeaconLayout.setVisibility(View.VISIBLE);
                setUpVBeaconAdapter();
                break;
            case R.id.img_notifi:
            case R.id.rel_notification:
                // Opening the list counts as reading it, so the count is reset before the dialog
                // appears.
                notificationCount = 0;
                loadNotificationFragment();
                break;
            case R.id.img_prof:
                onHelpRequested();
                break;
            case R.id.img_rv_cancel:
                llVBeaconLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Shows both message lists as a dialog fragment and hides both badges.
     * isNotificationFragmentLaunched makes the trigger handlers post list updates over EventBus
     * while the dialog is open.
     */
    private void loadNotificationFragment() {
        notificationFragment = NotificationFragment.newInstance(vBeaconNotificationList, zoneNotificationList);
        notificationFragment.show(getChildFragmentManager(), NotificationFragment.TAG);
        textViewCount.setVisibility(View.GONE);
        textViewCountNotifi.setVisibility(View.GONE);
        isNotificationFragmentLaunched = true;

    }

    /**
     * Called from outside when the notification dialog closes. It resets the count, hides the
     * in-panel badge and stops the EventBus updates.
     */
    public void notificationFragmentDismissed() {
        notificationCount = 0;
        textViewCountNotifi.setVisibility(View.GONE);
        isNotificationFragmentLaunched = false;
    }


    /**
     * Rebuilds the adapter each time the info button is tapped, so distances reflect the current
     * point. Any failure is logged, and the list is left as it was.
     */
    private void setUpVBeaconAdapter() {
        try {
            VBeaconListAdapter adapter = new VBeaconListAdapter(getVBeaconData());
            revBeaconList.setLayoutManager(new LinearLayoutManager(getActivity()));
            revBeaconList.setAdapter(adapter);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Builds a new list of name and distance from currentMstPoint for every known virtual beacon,
     * sorted nearest first. A beacon whose distance cannot be computed is logged and left out.
     */
    private ArrayList<VBeaconItem> getVBeaconData() {
        virtualBeaconItems = new ArrayList<>();
        virtualBeaconItems.clear();

        for (MistVirtualBeacon vBeacon : mstVirtualBeaconMap.values()) {
            try {
                VBeaconItem item = new VBeaconItem(vBeacon.getName(), Utils.
                        getDistanceMstPointToVirtualBeacon(vBeacon, currentMstPoint, ppm));
                virtualBeaconItems.add(item);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        Collections.sort(virtualBeaconItems, new Comparator<VBeaconItem>() {
            @Override
            public int compare(VBeaconItem o1, VBeaconItem o2) {
                // A negative result when o1 is nearer gives ascending order.
                return (int) (o1.getDistance() - o2.getDistance());
            }
        });
        return virtualBeaconItems;
    }

    private ArrayList<VBeaconItem> getData() {
        ArrayList<VBeaconItem> items = new ArrayList<>();
        for (int i = 0; i <= 10; i++) {
            VBeaconItem item = new VBeaconItem("this is item number : " + i, (int) (Math.random() * 20));
            items.add(item);
        }

        Collections.sort(items, new Comparator<VBeaconItem>() {
            @Override
            public int compare(VBeaconItem o1, VBeaconItem o2) {
                return (int) (o1.getDistance() - o2.getDistance());
            }
        });
        return items;
    }

    /**
     * Keeps ppm and currentMstPoint up to date. The first location with both x and y non-zero is
     * pushed to Firebase, and later ones are not. For example, (0, 4.2) is skipped and (3.1, 4.2)
     * is sent and clears the flag.
     */
    @Override
    public void onRelativeLocationUpdated(MistPoint mstPoint) {
        try {
            if (mstPoint != null && mstPoint.getMap() != null) {
                if (mstPoint.getMap().getPpm() != null) ppm = mstPoint.getMap().getPpm();
                this.currentMstPoint = mstPoint;
                if (isUpdatingFirstTimeToFirebase && currentMstPoint.getX() != 0 && currentMstPoint.getY() != 0) {
                    FirebaseManager.getInstance(getActivity()).updateMapInfo(mstPoint.getMap().getName(),
                            mstPoint.getMap().getId(), currentMstPoint.getX(), currentMstPoint.getY());
                    isUpdatingFirstTimeToFirebase = false;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception in onRelativeLocationUpdated with msg" + e.getMessage());
        }
    }

    /**
     * Stores the site and map ids used by the REST fetches, and persists the map id and name that
     * requestHelp and onMapAdded read back. ppm is refreshed from the map when it provides one.
     */
    @Override
    public void onMapUpdated(final com.dranotia.android.MistMap mstMap) {
        // Your MstPoint is now in relation to a different map which can be referenced by mstMap.getId() or mstMap.getName()
        Log.d(TAG, "onMapUpdated()");
        // A detached fragment or a null map changes nothing.
        if (getActivity() == null || mstMap == null) {
            return;
        }

        siteId = mstMap.getSiteId();
        mapId = mstMap.getId();

        SharedPrefsUtils.setMapId(getActivity(), mstMap.getId());
        SharedPrefsUtils.setMapName(getActivity(), mstMap.getName());

        Handler recurringHandler = new Handler(Looper.getMainLooper());
        // The toolbar title is set on the main looper, whichever thread delivers this callback.
        recurringHandler.post(new Runnable() {
            @Override
            public void run() {
                setMapName(mstMap.getName());
            }
        });

        if (mstMap.getPpm() != null) ppm = mstMap.getPpm();
    }

    /**
     * The toolbar belongs to the host activity, so the title is looked up there and skipped when
     * detached.
     */
    private void setMapName(String name) {
        if (getActivity() != null) {
            ((TextView) getActivity().findViewById(R.id.txt_toolbar)).setText(name);
        }
    }

    /**
     * Marks the map as ready, which enables banners and the floating badge. After 1000 ms on the
     * main looper it pushes the saved map name and id and the current point to Firebase, then
     * calls customerRequestedHelp. The detached check guards that delayed run.
     */
    @Override
    public void onMapAdded(com.dranotia.android.MistMap map) {
        Log.d(TAG, "onMapAdded");
        isMapAdded = true;
        Handler recurringHandler = new Handler(Looper.getMainLooper());
        recurringHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                FirebaseManager.getInstance(getActivity()).updateMapInfo(SharedPrefsUtils.
                                getMapName(getActivity()), SharedPrefsUtils.getMapId(getActivity()),
                        currentMstPoint.getX(), currentMstPoint.getY());
                FirebaseManager.getInstance(getActivity()).customerRequestedHelp();
            }
        }, 1000);
    }

    @Override
    public void onVirtualBeaconListUpdated(MistVirtualBeacon[] vbeacons) {
        // Your list of virtual beacons has been updated, invalidate any existing data that you currently have
        Log.d(TAG, "onVirtualBeaconListUpdated");
        // The whole map is replaced. A beacon missing from the new array drops out, so its message
        // is no longer found when it is ranged.
        mstVirtualBeaconMap.clear();
        for (MistVirtualBeacon vBeacon : vbeacons) {
            mstVirtualBeaconMap.put(vBeacon.getVbID(), vBeacon);
        }
    }

    /**
     * Handles only triggers equal to "in", ignoring case. If zone notifications are always on, the
     * banner takes the unthrottled path; if neither always nor none is set, it takes the custom
     * throttled path; with none, nothing is shown. A zone without a name shows nothing. The badge
     * update at the end runs on every call.
     */
    @Override
    public void didEnterZone(MistZone mstZone) {
        if (mstZone.getTrigger().equalsIgnoreCase("in")) {
            zoneMessageToBeDisplayed = "";
            zoneBeaconName = "";
            String zoneId = mstZone.getZoneID();
            String zoneName = mstZone.getName();
            if (!TextUtils.isEmpty(zoneName)) {
                // %1s formats the name like %s, so "Lobby" gives "Welcome to Lobby".
                zoneMessageToBeDisplayed = String.format("Welcome to %1s", zoneName);
            }

            if (getActivity() != null) {
                if (SharedPrefsUtils.getZoneNotificationsAlwaysOn(getActivity())) {

                    if (!TextUtils.isEmpty(zoneName)) {
                        isCustomNotification = false;
                        showNotification(zoneId, NotificationType.zone, NotificationFrequencyType.always,
                                zoneName, zoneMessageToBeDisplayed);
                    }

                } else if (!SharedPrefsUtils.getZoneNotificationsNone(getActivity()) &&
                        !SharedPrefsUtils.getZoneNotificationsAlwaysOn(getActivity())) {
                    if (!TextUtils.isEmpty(zoneName)) {
                        isCustomNotification = true;
                        showNotification(zoneId, NotificationType.zone, NotificationFrequencyType.custom,
                                zoneName, zoneMessageToBeDisplayed);
                    }
                }
            }

            if (isNotificationFragmentLaunched) {
                // A fragment instance built around the zone list is used as the event payload for
                // the open notification dialog.
                EventBus.getDefault().post(new WayFindingFragment(zoneNotificationList));
            }
        }

        Handler recurringHandler = new Handler(Looper.getMainLooper());
        // Recomputes the badge from both list sizes on the main looper. Counts above 99 show as
        // 99+: 100 gives "99+" and 42 gives "42". The floating badge appears only when the options
        // panel is hidden and the map is ready; the in-panel badge appears for any positive count.
        // A count of 0 leaves both badges as they were.
        recurringHandler.post(() -> {
            int notificationTotalCount = vBeaconNotificationList.size() + zoneNotificationList.size();
            notificationCount = notificationTotalCount;
            if (notificationCount > 0 && textViewCount != null && textViewCountNotifi != null) {
                if (notificationCount > 99) {
                    textViewCount.setText("99+");
                    textViewCountNotifi.setText("99+");
                } else {
                    textViewCount.setText(String.valueOf(notificationCount));
                    textViewCountNotifi.setText(String.valueOf(notificationCount));
                }

                if (llOptions.getVisibility() == View.GONE && isMapAdded) {
                    textViewCount.setVisibility(View.VISIBLE);
                }

                textViewCountNotifi.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void didExitZone(MistZone mstZone) {
    }

    /**
     * Acts only when the proximity is "near" or "immediate". The message and URL come from the
     * stored entry in mstVirtualBeaconMap, not from the ranged object, so a beacon that is not in
     * the map yields an empty message and no banner.
     */
    @Override
    public void didRangeVirtualBeacon(MistVirtualBeacon virtualBeacon) {
        if (virtualBeacon != null) {
            String proximity = virtualBeacon.getAdditionalInfo().getProximity();
            if (proximity.equals("near") || proximity.equals("immediate")) {
                vBleMessageToBeDisplayed = "";
                vbleBeaconName = "";
                String vbleName = virtualBeacon.getName();
                String vBleId = virtualBeacon.getVbID();

                if (mstVirtualBeaconMap.containsKey(virtualBeacon.getVbID())) {
                    MistVirtualBeacon vBeacon = mstVirtualBeaconMap.get(virtualBeacon.getVbID());

                    vBleMessageToBeDisplayed = vBeacon.getMessage();

                    // The browser popup needs both a URL and a message, and the browser-alert
                    // preference switched on.
                    if (!TextUtils.isEmpty(vBeacon.getUrl()) && !TextUtils.isEmpty(vBleMessageToBeDisplayed)) {
                        if (SharedPrefsUtils.getBrowserAlertState(getActivity())) {
                            try {

                                VBeaconItem item = new VBeaconItem(vBeacon.getName(),
                                        Utils.getDistanceMstPointToVirtualBeacon(vBeacon, currentMstPoint, ppm),
                                        vBeacon.getUrl(), vBeacon.getVbID());
                                // The popup is built on the UI thread, because this callback's
                                // thread is not assumed.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWebViewWindow(item);
                                    }
                                });
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    }
                }

                if (getActivity() != null) {
                    // The same frequency rule as zones: always on, custom when neither always nor
                    // none is set, and nothing for none.
                    if (SharedPrefsUtils.getVbleNotificationsAlwaysOn(getActivity())) {
                        if (!TextUtils.isEmpty(vBleMessageToBeDisplayed)) {
                            isCustomNotification = false;
                            showNotification(vBleId, NotificationType.vble, NotificationFrequencyType.always,
                                    vbleName, vBleMessageToBeDisplayed);
                        }
                    } else if (!SharedPrefsUtils.getVbleNotificationsNone(getActivity()) &&
                            !SharedPrefsUtils.getVbleNotificationsAlwaysOn(getActivity())) {
                        if (!TextUtils.isEmpty(vBleMessageToBeDisplayed)) {
                            isCustomNotification = true;
                            showNotification(vBleId, NotificationType.vble, NotificationFrequencyType.custom,
                                    vbleName, vBleMessageToBeDisplayed);
                        }
                    }
                }

                if (isNotificationFragmentLaunched) {
                    // Posts the beacon list to the open notification dialog, in the same way
                    // didEnterZone posts the zone list.
                    EventBus.getDefault().post(new WayFindingFragment(vBeaconNotificationList));
                }
            }
        }


        Handler recurringHandler = new Handler(Looper.getMainLooper());
        // The same badge logic as in didEnterZone. It runs on every call, including calls with a
        // null beacon or a far proximity.
        recurringHandler.post(()-> {
            int notificationTotalCount = vBeaconNotificationList.size() + zoneNotificationList.size();
            notificationCount = notificationTotalCount;

            if (notificationCount > 0 && textViewCount != null && textViewCountNotifi != null) {

                if (notificationCount > 99) {
                    textViewCount.setText("99+");
                    textViewCountNotifi.setText("99+");
                } else {
                    textViewCount.setText(String.valueOf(notificationCount));
                    textViewCountNotifi.setText(String.valueOf(notificationCount));
                }

                if (llOptions.getVisibility() == View.GONE && isMapAdded) {
                    textViewCount.setVisibility(View.VISIBLE);
                }

                textViewCountNotifi.setVisibility(View.VISIBLE);
            }


        });
    }

    /**
     * Does nothing until the map is added, so earlier triggers are neither shown nor counted. In
     * unthrottled mode each call replaces the banner and appends the message. In custom mode a
     * call is ignored while the same id is on screen, and a known id is shown again only after the
     * custom interval in seconds has passed. Example: interval 30, recorded time T; a trigger at
     * T+20000 ms is dropped, and one at T+31000 ms is shown.
     */
    private void showNotification(String id, Enum notificationType, Enum frequency, String name, String message) {
        if (isMapAdded) {
            if (notificationType.equals(NotificationType.vble)) {
                // The branch follows the isCustomNotification field, which the caller sets just
                // before this call.
                if (isCustomNotification) {
                    if (llVbleNotification != null && !llVbleNotification.getTag().equals(id)) {
                        if (vbleNotificationTimeMap.containsKey(id)) {
                            long notificationTime = vbleNotificationTimeMap.get(id);
                            if (System.currentTimeMillis() > notificationTime +
                                    SharedPrefsUtils.getCustomVbleNotificationValue(getActivity()) * 1000) {
                                // Dismissing first also records the current time against this id,
                                // which starts its next interval.
                                dismissCurrentNotificationView(id, notificationType);

                                vBeaconNotificationList.add(message);
                                showNotificationView(name, message, id, notificationType);
                            }

                        } else {
                            // A first sighting has no recorded time, so it is shown at once.
                            dismissCurrentNotificationView(id, notificationType);
                            vBeaconNotificationList.add(message);
                            showNotificationView(name, message, id, notificationType);
                        }
                    }

                } else {
                    dismissCurrentNotificationView(id, notificationType);
                    vBeaconNotificationList.add(message);
                    showNotificationView(name, message, id, notificationType);
                }

            } else if (notificationType.equals(NotificationType.zone)) {
                if (isCustomNotification) {
                    if (llZoneNotification != null && !llZoneNotification.getTag().equals(id)) {
                        if (zoneNotificationTimeMap.containsKey(id)) {
                            long notificationTime = zoneNotificationTimeMap.get(id);
                            if (System.currentTimeMillis() > notificationTime +
                                    SharedPrefsUtils.getCustomZoneNotificationValue(getActivity()) * 1000) {
                                dismissCurrentNotificationView(id, notificationType);
                                showNotificationView(name, message, id, notificationType);
                                zoneNotificationList.add(message);
                            }
                        } else {
                            dismissCurrentNotificationView(id, notificationType);
                            zoneNotificationList.add(message);
                            showNotificationView(name, message, id, notificationType);
                        }
                    }
                } else {
                    dismissCurrentNotificationView(id, notificationType);
                    zoneNotificationList.add(message);
                    showNotificationView(name, message, id, notificationType);

                }
            }
        }
    }


    /**
     * Runs on the UI thread. It makes the wrapper and frame visible and clickable, then tags,
     * fills and slides the banner in by its distance over 1500 ms. A beacon banner needs a
     * non-empty message and a zone banner a non-empty name; without one, the wrapper is shown with
     * no banner.
     */
    private void showNotificationView(String name, String message, String id, Enum notificationType) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llNotificationWrapper.setVisibility(View.VISIBLE);
                notificationFrame.setVisibility(View.VISIBLE);
                notificationFrame.setClickable(true);
                notificationFrame.setFocusable(true);
                if (notificationType.equals(NotificationType.vble) &&
                        !TextUtils.isEmpty(message)) {
                    // The tag is set so later calls can tell that this id is already on screen.
                    llVbleNotification.setTag(id);
                    llVbleNotification.setVisibility(View.VISIBLE);
                    txtVbleMessage.setText(message);
                    llVbleNotification.animate().translationY(vble_distance).setDuration(1500);
                } else if (notificationType.equals(NotificationType.zone) &&
                        !TextUtils.isEmpty(name)) {
                    llZoneNotification.setTag(id);
                    txtZoneName.setText(name);
                    txtZoneMessage.setText(message);
                    llZoneNotification.setVisibility(View.VISIBLE);
                    llZoneNotification.animate().translationY(zone_distance).setDuration(1500);
                }
            }
        });
    }

    /**
     * On the UI thread it hides the banner of the given kind, clears its tag and stores the
     * current time against the given id. Once both banners are hidden, the wrapper and frame are
     * hidden and made non-clickable again. Because it is posted before showNotificationView, a
     * replacement banner is shown after the old one is hidden.
     */
    private void dismissCurrentNotificationView(String currentNotificationTag, Enum notificationType) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isMapAdded && notificationType.equals(NotificationType.vble)) {
                    llVbleNotification.setTag("");
                    llVbleNotification.setVisibility(View.GONE);
                    vbleNotificationTimeMap.put(currentNotificationTag, System.currentTimeMillis());
                } else if (isMapAdded && notificationType.equals(NotificationType.zone)) {
                    llZoneNotification.setTag("");
                    llZoneNotification.setVisibility(View.GONE);
                    zoneNotificationTimeMap.put(currentNotificationTag, System.currentTimeMillis());
                }

                if (llZoneNotification.getVisibility() == View.GONE &&
                        llVbleNotification.getVisibility() == View.GONE) {
                    llNotificationWrapper.setVisibility(View.GONE);
                    notificationFrame.setVisibility(View.GONE);
                    notificationFrame.setClickable(false);
                    notificationFrame.setFocusable(false);
                }
            }
        });
    }

    /**
     * Tap on the beacon banner. In custom mode the shown id is passed, so that id's interval
     * restarts from the tap; otherwise the empty string is passed as the id.
     */
    @OnClick({R.id.ll_vble})
    public void onNotificationDismiss() {

        if (isCustomNotification) {
            try {
                String currentNotificationTag = String.valueOf(llVbleNotification.getTag());
                dismissCurrentNotificationView(currentNotificationTag, NotificationType.vble);
            } catch (Exception e) {
                Log.e(TAG, "Error while casting tag in Notification Dismiss method" + e.getMessage());
            }
        } else if (!isCustomNotification) {
            dismissCurrentNotificationView("", NotificationType.vble);
        }
    }

    /**
     * Zone counterpart of onNotificationDismiss, reading the zone banner's tag.
     */
    @OnClick({R.id.ll_zone})
    public void onZoneNotificationDismiss() {
        if (isCustomNotification) {
            try {
                String currentNotificationTag = String.valueOf(llZoneNotification.getTag());
                dismissCurrentNotificationView(currentNotificationTag, NotificationType.zone);
            } catch (Exception e) {
                Log.e(TAG, "Error while casting tag in Notification Dismiss method" + e.getMessage());
            }

        } else if (!isCustomNotification) {
            dismissCurrentNotificationView("", NotificationType.zone);
        }
    }

    /**
     * Shows the beacon's URL in the shared alertDialog, sized to match parent in both directions.
     * The size is copied into params and applied after show(). The cancel button dismisses the
     * dialog and posts BrowserMessageEvent; refresh loads the same URL again.
     */
    private void showWebViewWindow(final VBeaconItem item) {
        try {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.browser_alert_item, null);
            TextView textView = view.findViewById(R.id.txt_url);
            ImageView imgRefresh = view.findViewById(R.id.img_refresh);
            ImageView imgCancel = view.findViewById(R.id.img_cancel);
            ImageView imgForward = view.findViewById(R.id.img_forward);
            ImageView imgBack = view.findViewById(R.id.img_back);
            final WebView webView = view.findViewById(R.id.webView);
            textView.setText(item.getUrl());

            loadWebView(webView, item);

            alertDialog.setView(view);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(alertDialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            alertDialog.show();
            alertDialog.getWindow().setAttributes(params);

            imgCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    EventBus.getDefault().post(new BrowserMessageEvent());
                }
            });

            imgRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadWebView(webView, item);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Enables JavaScript and wide-viewport pinch zoom without on-screen zoom buttons. Links open
     * inside the same WebView, because shouldOverrideUrlLoading loads them and returns true.
     */
    private void loadWebView(final WebView webView, final VBeaconItem item) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Log.e(TAG, "SSL Certificate error: " + error.getPrimaryError());
                // super keeps the default WebViewClient handling, which cancels the load after the
                // error has been logged.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        webView.loadUrl(item.getUrl());
    }

    /**
     * A dialog that cannot be cancelled, so only the cancel icon or Send closes it. Send pushes
     * the request, closes this dialog and shows a short confirmation.
     */
    private void onHelpRequested() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_help, null);
        ImageView imgCancel = view.findViewById(R.id.img_cancel);
        Button button = view.findViewById(R.id.btn_send);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestHelp();
                alertDialog.dismiss();
                showRequestSendDialog();
            }
        });

        imgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Builds the Firebase help record from the stored profile, the saved map id and name, and the
     * current point cast to float. Gson returns null for missing profile JSON; that case is
     * logged, and nothing is sent.
     */
    private void requestHelp() {
        if (getActivity() != null) {
            Profile profile = new Gson().fromJson(SharedPrefsUtils.getProfile(getActivity()), Profile.class);
            if (profile != null) {
                FirebaseModel model = new FirebaseModel.Builder()
                        .needhelp(true)
                        .mapID(SharedPrefsUtils.getMapId(getActivity()))
                        .mapName(SharedPrefsUtils.getMapName(getActivity()))
                        .locx((float) currentMstPoint.getX())
                        .locy((float) currentMstPoint.getY())
                        .name(profile.getName())
                        .build();
                FirebaseManager.getInstance(getActivity()).requestHelp(model);
            } else {
                Log.e(TAG, "requestHelp() method Null Profile Object");
            }
        }
    }

    /**
     * The confirmation closes itself after 1500 ms. new Handler() binds to the calling thread's
     * looper, which here is the main one.
     */
    private void showRequestSendDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_help_sent, null);
        builder.setView(view);

        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialog.dismiss();
            }
        }, 1500);
    }

    /**
     * Raises a system notification only for arrivals updated in the last 10 seconds.
     * getArrivalUpdated is compared in seconds: a value of 1000 notifies at a clock of 1009 s but
     * not at 1011 s. Any exception ends the whole loop and is logged.
     */
    @Override
    public void onCustomerArrival(final ArrayList<PersonaModel> CustomersWhoArrived) {
        try {
            for (PersonaModel model : CustomersWhoArrived) {
                String name = model.getFirebaseModel().getName();
                if (model.getFirebaseModel().getArrivalUpdated() + 10 >= (System.currentTimeMillis() / 1000)) {
                    showAppNotification(name, "has arrived.", ARRIVAL_NOTIFICATION_IDENTIFIER, model.getUuid());
                }
            }
        } catch (Exception e) {
            if (getActivity() != null) {
                Log.e(TAG, "onCustomerArrival(params) method " + e.getMessage());
            }
        }
    }

    /**
     * Rebuilds the help markers on the UI thread while holding lock. On an associate device with
     * help enabled, each customer in need gets a notification unless already pending, and an
     * accept bubble replaces their marker. Each accepted request shows an accepted bubble if bound
     * to this device's uuid, and is removed if bound to another. On any other device the help
     * markers of both lists are removed.
     */
    @Override
    public synchronized void onHelpRequest(final ArrayList<PersonaModel> CustomersNeedHelp, final ArrayList<PersonaModel> CustomersHelpAccepted) {
        try {
            Log.v(TAG, "onHelpRequest : CustomersNeedHelp:  " + CustomersNeedHelp.toString() + " :: CustomersHelpAccepted: " + CustomersHelpAccepted.toString());
            if (getActivity() != null) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lock.lock();

                        if (SharedPrefsUtils.isAssociate(getActivity()) &&
                                SharedPrefsUtils.getIfHelpNeeded(getActivity())) {

                            if (baseMap != null) {
                                for (PersonaModel p : CustomersNeedHelp) {
                                    // Activity.runOnUiThread runs a runnable immediately when
                                    // called on the UI thread, so these inner runnables finish
                                    // while the lock is still held.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (p.getFirebaseModel().isNeedhelp()) {
                                                // The pending check comes before
                                                // renderHelpRequestedLayout adds the customer, so
                                                // each customer is announced once.
                                                if (!isAlreadyRequested(p)) {
                                                    showAppNotification(p.getFirebaseModel().getName(), "has requested for help.", HELP_NOTIFICATION_IDENTIFIER, p.getUuid());
                                                }
                                            }
                                            // The old marker is removed before rendering, so each
                                            // customer keeps one bubble under its "_help" key.
                                            baseMap.removeCustomView(p.getUuid() + "_help");
                                            renderHelpRequestedLayout(p);

                                        }
                                    });

                                }

                                for (PersonaModel p : CustomersHelpAccepted) {

                                    if (!TextUtils.isEmpty(p.getFirebaseModel().getAssociate_associated()) &&
                                            p.getFirebaseModel().getAssociate_associated().equalsIgnoreCase
                                                    (IndoorLocationManager.getMistUUID(getActivity()))) {
                                        baseMap.removeCustomView(p.getUuid() + "_help");
                                        renderViewAcceptedLayout(p);
                                    } else if (!TextUtils.isEmpty(p.getFirebaseModel().getAssociate_associated()) &&
                                            !p.getFirebaseModel().getAssociate_associated().equalsIgnoreCase
                                                    (IndoorLocationManager.getMistUUID(getActivity()))) {
                                        baseMap.removeCustomView(p.getUuid() + "_help");
                                    }
                                }
                            }
                        } else {
                            if (baseMap != null) {
                                for (PersonaModel p : CustomersNeedHelp) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (p.getFirebaseModel().isNeedhelp()) {
                                                baseMap.removeCustomView(p.getUuid() + "_help");
                                            }
                                        }
                                    });

                                }

                                for (PersonaModel p : CustomersHelpAccepted) {

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (baseMap != null) {
                                                baseMap.removeCustomView(p.getUuid() + "_help");
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        lock.unlock();
                    }

                });
            }
        } catch (Exception e) {
            if (getActivity() != null) {
                Log.e(TAG, "onHelpRequest() method " + e.getMessage());
            }
        }
    }

    /**
     * Matches by uuid, not by object identity.
     */
    private boolean isAlreadyRequested(PersonaModel model) {
        for (PersonaModel model1 : pendingHelpRequest) {
            if (model.getUuid().equals(model1.getUuid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the model unless one with the same uuid is already present. The empty-list branch gives
     * the same result the loop would.
     */
    private void addNewHelpRequests(PersonaModel model) {
        if (pendingHelpRequest.size() == 0) {
            pendingHelpRequest.add(model);
        } else {
            for (PersonaModel model1 : pendingHelpRequest) {
                if (model.getUuid().equals(model1.getUuid())) {
                    return;
                }
            }
            pendingHelpRequest.add(model);
        }
    }

    /**
     * Customer-side callback. It removes this device's own help bubble and shows who accepted, at
     * the associate's location and under the same key. A null Customer does nothing.
     */
    @Override
    public void onHelpAccepted(final PersonaModel Customer, final PersonaModel Associate) {
        try {
            Log.v(TAG, "onHelpAccepted : Customer:  " +
                    (Customer != null ? Customer.toString() : null) + " :: Associate: " + (Associate != null ? Associate.toString() : null));
            if (getActivity() != null && Customer != null) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (baseMap != null) {
                            baseMap.removeCustomView(IndoorLocationManager.getMistUUID(getActivity()) + "_help");
                            pendingHelpRequest.remove(Customer.getUuid());
                            renderRequestAcceptedCustomerDialog(Associate);
                        }
                    }
                });
            }
        } catch (Exception e) {
            if (getActivity() != null) {
                Log.e(TAG, "onHelpAccepted() method " + e.getMessage());
            }
        }
    }

    /**
     * Removes the resolved customer's help bubble once the map exists.
     */
    @Override
    public void onHelpResolved(final PersonaModel personaModel) {
        try {
            Log.d(TAG, "help resolved");
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (baseMap != null) {
                            baseMap.removeCustomView(personaModel.getUuid() + "_help");
                        }
                    }
                });

            }
        } catch (Exception e) {
            if (getActivity() != null) {
                Log.e(TAG, "onHelpResolved(params) method" + e.getMessage());
            }
        }
    }


    /**
     * Adds an accept bubble at the customer's stored location. Accept first sends this device's
     * location, then the acceptance that links the customer's uuid with this device's uuid. The
     * customer is recorded as pending after the bubble is placed.
     */
    private void renderHelpRequestedLayout(PersonaModel personaModel) {
        viewRequestView = layoutInflater.inflate(R.layout.dialog_help_requested, null);
        CircleImageView img_prof = viewRequestView.findViewById(R.id.img_prof);
        TextView txt_request = viewRequestView.findViewById(R.id.txt_request);
        Button btn_accept = viewRequestView.findViewById(R.id.btn_accept);

        txt_request.setText(personaModel.getFirebaseModel().getName() + " " + getString(R.string.device_has_requested));

        updateProfileImage(personaModel, img_prof);

        btn_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    FirebaseManager.getInstance(getActivity()).
                            updateLocInfo((float) currentMstPoint.getX(), (float) currentMstPoint.getY());
                    FirebaseManager.getInstance(getActivity()).
                            acceptRequest(personaModel.getUuid(),
                                    IndoorLocationManager.getMistUUID(getActivity()));
                }
            }
        });

        baseMap.addCustomView(viewRequestView, new MistPoint(personaModel.getFirebaseModel().getLocx(),
                personaModel.getFirebaseModel().getLocy()), personaModel.getUuid() + "_help");
        addNewHelpRequests(personaModel);
    }

    /**
     * Shows the accepted customer's name and picture at their location. Tapping the picture brings
     * up the resolve prompt.
     */
    private void renderViewAcceptedLayout(PersonaModel personaModel) {
        View viewAcceptedView = layoutInflater.inflate(R.layout.help_request_accepted, null);
        TextView txtName = viewAcceptedView.findViewById(R.id.txt_name);
        final CircleImageView img_prof = viewAcceptedView.findViewById(R.id.img_prof);
        txtName.setText(personaModel.getFirebaseModel().getName());

        baseMap.addCustomView(viewAcceptedView, new MistPoint(personaModel.getFirebaseModel().getLocx(),
                personaModel.getFirebaseModel().getLocy()), personaModel.getUuid() + "_help");

        updateProfileImage(personaModel, img_prof);
        img_prof.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renderDidResolveRequestLayout(personaModel);
            }
        });

    }

    /**
     * Picks one of three bundled pictures when the name matches a persona name from string
     * resources, ignoring case. Any other name keeps the layout's default image.
     */
    private void updateProfileImage(PersonaModel personaModel, CircleImageView circleImageView) {
        if (personaModel.getFirebaseModel().getName().equalsIgnoreCase(getString(R.string.jane))) {
            circleImageView.setImageDrawable(getResources().getDrawable(R.drawable.jane));
        } else if (personaModel.getFirebaseModel().getName().equalsIgnoreCase(getString(R.string.john))) {
            circleImageView.setImageDrawable(getResources().getDrawable(R.drawable.john));
        } else if (personaModel.getFirebaseModel().getName().equalsIgnoreCase(getString(R.string.mike))) {
            circleImageView.setImageDrawable(getResources().getDrawable(R.drawable.mike));
        }
    }

    /**
     * Yes reports the resolution to Firebase and detaches the prompt from its parent. Cancel
     * detaches it and restores the accepted bubble. Both read getParent(), which the map sets once
     * the view is attached.
     */
    private void renderDidResolveRequestLayout(PersonaModel personaModel) {
        View viewDidResolve = layoutInflater.inflate(R.layout.help_resolved_dialog, null);
        Button btnYes = viewDidResolve.findViewById(R.id.btn_yes);
        Button btnCancel = viewDidResolve.findViewById(R.id.btn_cancel);


        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseManager.getInstance(getActivity()).didHelpResolved(personaModel.getUuid());
                ViewGroup parent = (ViewGroup) viewDidResolve.getParent();
                parent.removeView(viewDidResolve);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewGroup parent = (ViewGroup) viewDidResolve.getParent();
                parent.removeView(viewDidResolve);
                renderViewAcceptedLayout(personaModel);
            }
        });

        baseMap.addCustomView(viewDidResolve, new MistPoint(personaModel.getFirebaseModel().getLocx(),
                personaModel.getFirebaseModel().getLocy()), personaModel.getUuid() + "_help");
    }

    /**
     * Placed at the associate's location under this device's uuid plus "_help", the key that
     * onHelpAccepted removes first. Tapping the bubble detaches it from its parent.
     */
    public void renderRequestAcceptedCustomerDialog(PersonaModel personaModel) {
        viewRequestAccepted = layoutInflater.inflate(R.layout.help_request_accepted_customer, null);
        TextView txt_request = viewRequestAccepted.findViewById(R.id.txt_request);
        CircleImageView img_prof = viewRequestAccepted.findViewById(R.id.img_prof);
        LinearLayout ll_parent = viewRequestAccepted.findViewById(R.id.ll_parent);

        txt_request.setText(personaModel.getFirebaseModel().getName() + " has accepted your request.");
        ll_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewGroup parent = (ViewGroup) viewRequestAccepted.getParent();
                parent.removeView(viewRequestAccepted);
            }
        });

        updateProfileImage(personaModel, img_prof);

        baseMap.addCustomView(viewRequestAccepted, new MistPoint(personaModel.getFirebaseModel().getLocx(),
                personaModel.getFirebaseModel().getLocy()), IndoorLocationManager.getMistUUID(getActivity()) + "_help");
    }

    /**
     * true hides the profile button. false shows it when help is enabled, then leaves the options
     * panel visible with the FAB and the more icon hidden. Nothing happens once the views are
     * unbound.
     */
    public void updateAssociateMode(boolean val) {
        if (imgProfile != null) {
            if (val) {
                imgProfile.setVisibility(View.GONE);
            } else {
                if (SharedPrefsUtils.getIfHelpNeeded(getActivity())) {
                    imgProfile.setVisibility(View.VISIBLE);
                }
                imgMore.setVisibility(View.GONE);
                llOptions.setVisibility(View.GONE);
                llOptions.setVisibility(View.VISIBLE);
                fabOptions.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registers the channel, then builds a notification that reopens MainActivity with the stored
     * SDK token and name. It is posted under tag uuid with the type as id, so the same uuid and
     * type replace an earlier notification, while arrival and help for one uuid coexist. Types
     * other than the two identifiers post nothing.
     */
    public void showAppNotification(String customerName, String notificationBody, int notificationType, String uuid) {

        // Skipped when detached, because the builder, the intent and the manager all need the
        // activity.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        Utils.registerNotificationChannel(getActivity(), NOTIFICATION_CHANNEL_NAME,
                NOTIFICATION_CHANNEL_DESC, NOTIFICATION_CHANNEL_ID);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getActivity(), NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.small_notification)
                .setContentText(customerName + " " + notificationBody)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND |
                        NotificationCompat.DEFAULT_VIBRATE |
                        NotificationCompat.DEFAULT_LIGHTS);

        // Casting and then masking with 0xfffffff keeps 28 bits, which gives a non-negative
        // request code that changes with the clock, so each PendingIntent stays distinct from
        // earlier ones.
        int requestId = (int) System.currentTimeMillis() & 0xfffffff;
        Intent notificationIntent = new Intent(getActivity(), MainActivity.class);
        notificationIntent.putExtra("invitationSecret", SharedPrefsUtils.readSdkToken(getActivity()));
        notificationIntent.putExtra("invitationName", SharedPrefsUtils.readSdkTokenName(getActivity()));
        notificationIntent.putExtra("openedByNotification", true);
        // CLEAR_TOP reuses an existing MainActivity in the task instead of stacking another one on
        // it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), requestId,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder mBuilder2 = notificationBuilder;
        mBuilder2.setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mBuilder2.setAutoCancel(true);

        /** use different ID for both the notifications to stack on
         * drawer **/
        if (mNotificationManager != null) {
            if (notificationType == ARRIVAL_NOTIFICATION_IDENTIFIER) {
                mNotificationManager.notify(uuid, ARRIVAL_NOTIFICATION_IDENTIFIER, notificationBuilder.build());
            } else if (notificationType == HELP_NOTIFICATION_IDENTIFIER) {
                mNotificationManager.notify(uuid, HELP_NOTIFICATION_IDENTIFIER, notificationBuilder.build());
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMarvisSettingsToggled(SettingsFragment.MarvisSettingsToggledEvent event) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding resets the bound views, which is why the badge and profile code check for
        // null.
        unbinder.unbind();
        try {
            sdkHandler = null;
            if (sdkHandlerThread != null) {
                // quitSafely lets messages already due on the looper finish before the thread
                // stops.
                sdkHandlerThread.quitSafely();
                sdkHandlerThread = null;
            }

            // The shared manager is destroyed and the map is told its view is gone. Errors are
            // logged rather than thrown.
            MistManager.newInstance(getActivity()).destroy();
            if (baseMap != null) {
                baseMap.onDestroyView();
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Cancels the three polling timers; a cancelled Timer runs no further tasks and cannot be
     * scheduled again.
     */
    @Override
    public void onDestroy() {
        sdkTimer.cancel();
        bleTimer.cancel();
        discoveredTimer.cancel();
        if (baseMap != null) {
            baseMap.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the register in onStart.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Map errors are received here and not acted on.
     */
    @Override
    public void onError(ErrorType errorType, String message) {
    }
}
