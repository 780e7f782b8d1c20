/*
 * Shows the organisations this device has enrolled in, grouped into thirteen environment sections,
 * and turns a chosen one into downloaded configuration and a launched screen. Each section pairs a
 * JSON string list in shared preferences, under a key such as "PROD_LIST", with an in-memory
 * ArrayList, a heading and a RecyclerView whose left swipe removes the organisation and its files.
 * Enrolment runs from a QR scan through onActivityResult and enroll into the location manager's
 * org-info callback, then createOrgList and saveOrgModel, which calls downloadFiles. downloadFiles
 * sets orgModel, currentOrgName, dirAbsolutePath and fileBaseUrl, and the later callbacks
 * taskStatus, onAsyncTaskResult, loadOrg and taskComplete read them, so it must run first.
 */
package com.dranotia.mistexperience.main.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dranotia.android.ErrorType;
import com.dranotia.android.IndoorLocationCallback;
import com.dranotia.android.IndoorLocationManager;
import com.dranotia.android.MistMap;
import com.dranotia.android.MistPoint;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.main.fragments.adapters.AWSEastOrgAdapter;
import com.dranotia.mistexperience.main.fragments.adapters.CanaryUsOrgAdapter;
import com.dranotia.mistexperience.main.fragments.adapters.EUOrgAdapter;
import com.dranotia.mistexperience.main.fragments.adapters.ProdAuOrgAdapter;
import com.dranotia.mistexperience.main.fragments.adapters.ProdAwsGovOrgAdapter;
import com.dranotia.mistexperience.main.fragments.adapters.ProdAwsUaeOrgAdapter;
import com.dranotia.mistexperience.main.fragments.adapters.ProdGcpCanadaOrgAdapter;
import com.dranotia.mistexperience.main.fragments.adapters.ProdGcpOrgAdapter;
import com.dranotia.mistexperience.main.fragments.adapters.ProdGcpUkOrgAdapter;
import com.dranotia.mistexperience.main.fragments.adapters.ProdOrgAdapter;
import com.dranotia.mistexperience.main.fragments.adapters.StagAwsGovOrgAdapter;
import com.dranotia.mistexperience.main.fragments.adapters.StagGcpOrgAdapter;
import com.dranotia.mistexperience.main.fragments.adapters.StagOrgAdapter;
import com.dranotia.mistexperience.main.fragments.model.OrgModel;
import com.dranotia.mistexperience.model.contentjson.ContentJson;
import com.dranotia.mistexperience.model.personajson.PersonaJson;
import com.dranotia.mistexperience.model.schemejson.SchemeJson;
import com.dranotia.mistexperience.organisation.OrganisationActivity;
import com.dranotia.mistexperience.selection_menu.SelectionActivity;
import com.dranotia.mistexperience.uberHelp.UHFirebase.UHFirebaseManager;
import com.dranotia.mistexperience.uberHelp.UHHomeActivity;
import com.dranotia.mistexperience.util.AssetsDownloader;
import com.dranotia.mistexperience.util.FileDownloader;
import com.dranotia.mistexperience.util.FileUtility;
import com.dranotia.mistexperience.util.JsonResourceManager;
import com.dranotia.mistexperience.util.NetworkChangeReceiver;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.dranotia.mistexperience.util.Utils;
import com.dranotia.restkit.rest.MSTAPICalls;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The fragment is also the callback target for the presenter, the configuration file downloader
 * and the asset downloader. taskStatus, taskComplete and onSuccess are the overridden callbacks,
 * and each downloader is handed this fragment through its setter before execute is called, so
 * results always come back to the instance that started them.
 */
public class MainFragment extends Fragment implements MainContract.IMainFragment,FileDownloader.OnTaskCompletion, AssetsDownloader.OnAssestDownloadComplete {

    public static final String TAG = "MainFragment";
    /**
     * Created in onViewCreated and used in onResume; onResume runs after onViewCreated in the
     * fragment lifecycle, so it is not null by then.
     */
    private MainContract.IMainPresenter mainPresenter;
    /**
     * ButterKnife fills these view fields in onCreateView. initViews, setUpAdapters, the click
     * handlers and onResume all read them, and they run only after that binding. Each tx heading
     * is hidden while its section's list is empty, and each RecyclerView shows one section.
     */
    @BindView(R.id.img_logo)
    ImageView imgLogo;
    @BindView(R.id.list_prod)
    RecyclerView listProd;
    @BindView(R.id.list_stag)
    RecyclerView listStag;
    @BindView(R.id.btn_enroll)
    Button btnEnroll;
    @BindView(R.id.txt_prod)
    TextView txtProdHeading;
    @BindView(R.id.txt_stag)
    TextView txtStagHeading;
    @BindView(R.id.txt_eu)
    TextView txtEuHeading;
    @BindView(R.id.txt_gcp_prod)
    TextView txtGcpProdHeading;
    @BindView(R.id.txt_gcp_stag)
    TextView txtGcpStagHeading;
    @BindView(R.id.txt_aws_east)
    TextView txtAwsEastHeading;
    @BindView(R.id.txt_gcp_prod_canada)
    TextView txtGcpProdCanadaHeading;
    @BindView(R.id.txt_aws_gov_prod)
    TextView txtAwsGovProdHeading;
    @BindView(R.id.txt_aws_gov_stag)
    TextView txtAwsGovStagHeading;
    @BindView(R.id.txt_au_prod)
    TextView txtAuProdHeading;
    @BindView(R.id.txt_canary_us)
    TextView txtUsCanaryHeading;
    @BindView(R.id.txt_uk_gcp_prod)
    TextView txtUkGcpProdHeading;
    @BindView(R.id.txt_aws_uae_prod)
    TextView txtAwsUaeHeading;
    @BindView(R.id.list_eu)
    RecyclerView listEU;
    @BindView(R.id.list_gcp_prod)
    RecyclerView listGcpProd;
    @BindView(R.id.list_gcp_stag)
    RecyclerView listGcpStag;
    @BindView(R.id.list_aws_east)
    RecyclerView listAwsEast;
    @BindView(R.id.list_gcp_prod_canada)
    RecyclerView listGcpProdCanada;
    @BindView(R.id.list_aws_gov_prod)
    RecyclerView listAwsGovProd;
    @BindView(R.id.list_aws_gov_stag)
    RecyclerView listAwsGovStag;
    @BindView(R.id.list_au_prod)
    RecyclerView listAuProd;
    @BindView(R.id.list_canary_us)
    RecyclerView listCanaryUS;
    @BindView(R.id.list_uk_gcp_prod)
    RecyclerView listUKGcpProd;
    @BindView(R.id.list_uae_aws_prod)
    RecyclerView listAwsUaeProd;
    /**
     * Each adapter is built in setUpAdapters around the matching ArrayList field and keeps that
     * same list object. Later code therefore mutates these lists in place with add and remove and
     * then calls notifyDataSetChanged, instead of assigning new lists.
     */
    private ProdOrgAdapter prodOrgAdapter;
    private StagOrgAdapter stagOrgAdapter;
    private EUOrgAdapter euOrgAdapter;
    private StagGcpOrgAdapter stagGcpOrgAdapter;
    private ProdGcpOrgAdapter prodGcpOrgAdapter;
    private AWSEastOrgAdapter awsEastOrgAdapter;
    private ProdGcpCanadaOrgAdapter prodGcpCanadaOrgAdapter;
    private ProdAwsGovOrgAdapter prodAwsGovOrgAdapter;
    private StagAwsGovOrgAdapter stagAwsGovOrgAdapter;
    private ProdAuOrgAdapter prodAuOrgAdapter;
    private CanaryUsOrgAdapter canaryUsOrgAdapter;
    private ProdGcpUkOrgAdapter prodGcpUkOrgAdapter;
    private ProdAwsUaeOrgAdapter prodAwsUaeOrgAdapter;
    /**
     * In-memory organisation names per section. initViews sets them to empty lists and then
     * replaces them with the parsed stored list before the adapters are created. The stored JSON
     * under the matching preference key is rewritten from these lists whenever an organisation is
     * added.
     */
    private ArrayList<String> prodOrgList;
    private ArrayList<String> stagOrgList;
    private ArrayList<String> euOrgList;
    private ArrayList<String> prodGcpOrgList;
    private ArrayList<String> stagGcpOrgList;
    private ArrayList<String> awsEastOrgList;
    private ArrayList<String> prodGcpCanadaOrgList;
    private ArrayList<String> prodAwsGovOrgList;
    private ArrayList<String> stagAwsGovOrgList;
    private ArrayList<String> prodAuOrgList;
    private ArrayList<String> canaryUSOrgList;
    private ArrayList<String> prodGcpUkOrgList;
    private ArrayList<String> prodAwsUaeOrgList;
    private Unbinder unbinder;
    /**
     * Kept so that onDestroy can dismiss the progress dialog of the most recent download. Each
     * call to downloadFiles replaces it with a new instance.
     */
    FileDownloader fileDownloader;
    /**
     * Raw JSON strings read from shared preferences in initViews, one per section key.
     * Utils.getListFromString parses them into the ArrayList fields.
     */
    private String prodList;
    private String stagList;
    private String euList;
    private String prodGcpList;
    private String stagGcpList;
    private String awsEastList;
    private String prodGcpCanadaList;
    private String prodAwsGovList;
    private String stagAwsGovList;
    private String prodAuList;
    private String canaryUsList;
    private String prodGcpUkList;
    private String prodAwsUaeList;
    /**
     * Name of the organisation whose files are being downloaded. downloadFiles sets it, and the
     * asset version keys "named_assets_version_" and "discovered_asset_version_" use it as their
     * suffix.
     */
    String currentOrgName = "";
    /**
     * JSON of the OrgModel stored under the organisation's name. saveOrgModel writes it, and
     * downloadFiles reads it back with the same key.
     */
    String currentInvitationModel = "";
    /**
     * Secret from the last scanned QR code, set by enroll. Its first character is the environment
     * code used by createOrgList and saveOrgModel in the org-info callback.
     */
    private String invitationSecret;
    /**
     * Created in initViews; downloadFiles and deleteOrgFiles use it to parse OrgModel JSON, so
     * neither may run before initViews.
     */
    Gson gson;
    /**
     * Set by downloadFiles from stored JSON. loadOrg later reads its environment, token and
     * invitation name, so loadOrg depends on a successful downloadFiles for the same organisation.
     */
    private OrgModel orgModel;
    /**
     * orgName is static and public. It is the fallback name in downloadFiles.
     */
    public static String orgName;
    /**
     * Static index of the last clicked list row. listItemClickAction writes it through
     * this.position, and onRequestPermissionsResult reads it with firstTimeList to retry the
     * download. Because it is static, every instance of the fragment shares it.
     */
    private static int position;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the storage permission
     * answer.
     */
    private static final int PERMISSION_REQUEST_STORAGE = 97;
    /**
     * Absolute parent directory per environment, computed in initViews after the directory is
     * created. The names passed there match the currentEnv values chosen in downloadFiles and
     * deleteOrgFiles.
     */
    private String prodDirPath;
    private String stagDirPath;
    private String euDirPath;
    private String prodGcpDirPath;
    private String stagGcpDirPath;
    private String awsEastDirPath;
    private String prodGcpCanadaDirPath;
    private String prodAwsGovDirPath;
    private String stagAwsGovDirPath;
    private String prodAuDirPath;
    private String canaryUsDirPath;
    private String prodGcpUkDirPath;
    private String prodAwsUaeDirPath;
    /**
     * Raw text of the three configuration files for the current organisation. onAsyncTaskResult
     * fills them, from the download directory or a bundled local copy, and loadOrg parses them.
     */
    private String schemeJson;
    private String contentJson;
    private String personaJson;
    /**
     * Parsed forms of the three files. loadOrg fills them and passes them to the next activity as
     * intent extras.
     */
    private SchemeJson schemeJsonObject;
    private ContentJson contentJsonObject;
    private PersonaJson personaJsonObject;
    private String enteredPassword;
    /**
     * The section list from the last click, stored together with position so that a later storage
     * grant can call downloadFiles with the same arguments.
     */
    private ArrayList<String> firstTimeList;
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Starts false and changes only when the connectivity receiver reports. Until the first
     * report, list clicks show the no-internet dialog instead of downloading.
     */
    private boolean networkPresent;
    /**
     * Shared by the no-internet dialog and the policy dialog. dismissAlertDialog and onPause
     * dismiss only the dialog this field currently holds.
     */
    private AlertDialog alertDialog;
    private AlertDialog.Builder builder;
    /**
     * Counts logo taps; four taps within the reset window open the debug dialog.
     */
    private int clickCount = 0;
    /**
     * Unicode code points above U+FFFF, turned into strings with Character.toChars in
     * showWelcomeDialog.
     */
    private int grinUnicode = 0x1F601;
    private int winkUnicode = 0x1F61C;
    /**
     * Asset versions read from the scheme JSON in loadOrg. updateFileVersion stores them only
     * after the matching image has been saved.
     */
    private String namedAssetVersion = "";
    private String discoveredAssetVersion = "";
    /**
     * Download directory of the current organisation, set by downloadFiles. onAsyncTaskResult and
     * saveAsset read it when their callbacks fire, not when the download started.
     */
    private String dirAbsolutePath;
    /**
     * Base address for the organisation's files, chosen per environment in downloadFiles and
     * passed to both downloaders.
     */
    private String fileBaseUrl = "";
    /**
     * Label drawn on the swiped row and used as the swipe-menu item title.
     */
    private final String DELETE = "Delete";
    /**
     * Invitation data from the fragment arguments. downloadAppropriateFiles fills
     * orgInvitationSecret and orgInvitationName from preferences when the arguments were empty.
     */
    private String orgInvitationSecret;
    private String orgInvitationName;
    /**
     * openedByNotification makes loadOrg route to the organisation or help screen; loadOrg resets
     * it to false once the route has been chosen. isUberHelpFlow selects the help screen.
     */
    private boolean openedByNotification;
    private boolean isUberHelpFlow;
    private ColorDrawable background;

    public MainFragment() {
        // Required empty public constructor
    }


    /**
     * Factory that stores the four values under fixed argument keys. readArguments reads the same
     * keys, including "notificationFromUberFlow" for isUberHelpFlow, so the key strings in both
     * methods must stay equal.
     */
    public static MainFragment newInstance(String orgInvitationSecret, String orgInvitationName,
                                           boolean openedByNotification, boolean isUberHelpFlow) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putString("invitationSecret", orgInvitationSecret);
        args.putString("invitationName", orgInvitationName);
        args.putBoolean("openedByNotification", openedByNotification);
        args.putBoolean("notificationFromUberFlow", isUberHelpFlow);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is bound with ButterKnife right after inflation, so the view fields are
        // usable from here on.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Arguments are read here, before onViewCreated and onResume, so the notification flags
        // are set when onResume checks them.
        readArguments();
        return view;
    }

    /**
     * Without arguments the four fields keep their defaults: null strings and false flags. The
     * boolean reads default to false when a key is absent.
     */
    private void readArguments() {
        if (getArguments() != null) {
            orgInvitationSecret = getArguments().getString("invitationSecret");
            orgInvitationName = getArguments().getString("invitationName");
            openedByNotification = getArguments().getBoolean("openedByNotification", false);
            isUberHelpFlow = getArguments().getBoolean("notificationFromUberFlow", false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter is created before the receiver and the views are set up; onResume later
        // calls it.
        mainPresenter = new MainPresenter(this);
        // The receiver is registered before initViews so that networkPresent can be updated as
        // early as possible. onDestroy unregisters it.
        setUpNetworkConnectivityChange();
        initViews();
    }

    /**
     * Handles the storage request identified by PERMISSION_REQUEST_STORAGE. When it is granted,
     * the download resumes with the static position and firstTimeList saved by the last list
     * click. When it is denied, an explanatory dialog is shown instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == PERMISSION_REQUEST_STORAGE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                downloadFiles(position, firstTimeList);

            } else {
                showStoragePermissionDeniedDialog();
            }
        }
    }

    /**
     * Builds an anonymous NetworkChangeReceiver whose callback keeps networkPresent current and
     * shows or dismisses the no-internet dialog. It registers the receiver with the host activity
     * for connectivity broadcasts, so the fragment must be attached when this runs.
     */
    private void setUpNetworkConnectivityChange() {
        networkChangeReceiver = new NetworkChangeReceiver() {
            @Override
            public void onConnectionResult(boolean isConnected) {

                // Losing the connection always shows a new dialog. Regaining it dismisses whatever
                // alertDialog holds, which may also be the policy dialog.
                if (!isConnected) {
                    networkPresent = false;
                    showInternetNotPresentDialog();
                } else {
                    networkPresent = true;
                    dismissAlertDialog();
                }
            }
        };

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkChangeReceiver, filter);
    }

    /**
     * Safe when no dialog was created yet, or when it is already closed.
     */
    private void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
    }

    /**
     * Builds a new non-cancelable dialog on every call and stores it in alertDialog and builder,
     * replacing the reference to any earlier one. Only its OK text, a reconnection or onPause
     * closes it.
     */
    private void showInternetNotPresentDialog() {
        builder = new AlertDialog.Builder(getActivity());

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.no_internet_dialog, null);
        builder.setView(view);
        builder.setCancelable(false);
        alertDialog = builder.create();

        TextView txtOk = view.findViewById(R.id.txt_ok);

        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Uses the shared enrollment_failed_dialog layout and fills its title and message with the
     * enrollment strings. The dialog is held in a local variable, so onPause and
     * dismissAlertDialog do not close it; only its OK text does.
     */
    private void showEnrollmentFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.enrollment_failed_dialog, null);
        builder.setView(view);
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();

        TextView txtOk = view.findViewById(R.id.txt_ok);
        TextView title = view.findViewById(R.id.txt_title);
        TextView message = view.findViewById(R.id.txt_message);

        title.setText(R.string.enrollment);
        message.setText(R.string.cannot_enroll);

        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Prepares all state the fragment needs before any click can arrive. It creates empty lists,
     * creates and resolves one parent directory per environment, reads the stored lists and
     * replaces the empty ones with the parsed data, and sets heading visibility. Only after that
     * does it build the adapters, so each adapter wraps the final list object.
     */
    private void initViews() {

        // Starting with empty lists keeps every section non-null even when nothing is stored for
        // it.
        prodOrgList = new ArrayList<>();
        stagOrgList = new ArrayList<>();
        euOrgList = new ArrayList<>();
        prodGcpOrgList = new ArrayList<>();
        stagGcpOrgList = new ArrayList<>();
        awsEastOrgList = new ArrayList<>();
        prodGcpCanadaOrgList = new ArrayList<>();
        prodAwsGovOrgList = new ArrayList<>();
        stagAwsGovOrgList = new ArrayList<>();
        prodAuOrgList = new ArrayList<>();
        canaryUSOrgList = new ArrayList<>();
        prodGcpUkOrgList = new ArrayList<>();
        prodAwsUaeOrgList = new ArrayList<>();

        background = new ColorDrawable(Color.RED);

        gson = new Gson();
        // The directory names must match the currentEnv strings in downloadFiles and the envType
        // strings in deleteOrgFiles, or downloads and deletions would use other folders.
        FileUtility.createParentDir(getActivity(), "PRODUCTION");
        FileUtility.createParentDir(getActivity(), "STAGING");
        FileUtility.createParentDir(getActivity(), "EU");
        FileUtility.createParentDir(getActivity(), "PRODUCTION_GCP");
        FileUtility.createParentDir(getActivity(), "STAGING_GCP");
        FileUtility.createParentDir(getActivity(), "AWS_EAST");
        FileUtility.createParentDir(getActivity(), "PRODUCTION_GCP_CANADA");
        FileUtility.createParentDir(getActivity(), "PRODUCTION_AWS_GOV");
        FileUtility.createParentDir(getActivity(), "STAGING_AWS_GOV");
        FileUtility.createParentDir(getActivity(), "PRODUCTION_AU");
        FileUtility.createParentDir(getActivity(), "CANARY_US");
        FileUtility.createParentDir(getActivity(), "PRODUCTION_GCP_UK");
        FileUtility.createParentDir(getActivity(), "PRODUCTION_AWS_UAE");

        prodDirPath = FileUtility.getParentDirPath(getActivity(), "PRODUCTION");
        stagDirPath = FileUtility.getParentDirPath(getActivity(), "STAGING");
        euDirPath = FileUtility.getParentDirPath(getActivity(), "EU");
        prodGcpDirPath = FileUtility.getParentDirPath(getActivity(), "PRODUCTION_GCP");
        stagGcpDirPath = FileUtility.getParentDirPath(getActivity(), "STAGING_GCP");
        awsEastDirPath = FileUtility.getParentDirPath(getActivity(), "AWS_EAST");
        prodGcpCanadaDirPath = FileUtility.getParentDirPath(getActivity(), "PRODUCTION_GCP_CANADA");
        prodAwsGovDirPath = FileUtility.getParentDirPath(getActivity(), "PRODUCTION_AWS_GOV");
        stagAwsGovDirPath = FileUtility.getParentDirPath(getActivity(), "STAGING_AWS_GOV");
        prodAuDirPath = FileUtility.getParentDirPath(getActivity(), "PRODUCTION_AU");
        canaryUsDirPath = FileUtility.getParentDirPath(getActivity(), "CANARY_US");
        prodGcpUkDirPath = FileUtility.getParentDirPath(getActivity(), "PRODUCTION_GCP_UK");
        prodAwsUaeDirPath = FileUtility.getParentDirPath(getActivity(), "PRODUCTION_AWS_UAE");

        // The same keys are written by createOrgList and removeOrgFromList, and read again by
        // checkIfOrgIsEnrolled.
        prodList = SharedPrefsUtils.readString(getActivity(), "PROD_LIST");
        stagList = SharedPrefsUtils.readString(getActivity(), "STAG_LIST");
        euList = SharedPrefsUtils.readString(getActivity(), "EU_LIST");
        prodGcpList = SharedPrefsUtils.readString(getActivity(), "PROD_GCP_LIST");
        stagGcpList = SharedPrefsUtils.readString(getActivity(), "STAG_GCP_LIST");
        awsEastList = SharedPrefsUtils.readString(getActivity(), "AWS_EAST_LIST");
        prodGcpCanadaList = SharedPrefsUtils.readString(getActivity(), "PROD_GCP_CANADA_LIST");
        prodAwsGovList = SharedPrefsUtils.readString(getActivity(), "PROD_AWS_GOV_LIST");
        stagAwsGovList = SharedPrefsUtils.readString(getActivity(), "STAG_AWS_GOV_LIST");
        prodAuList = SharedPrefsUtils.readString(getActivity(), "PROD_AU_LIST");
        canaryUsList = SharedPrefsUtils.readString(getActivity(), "CANARY_US_LIST");
        prodGcpUkList = SharedPrefsUtils.readString(getActivity(), "PROD_GCP_UK_LIST");
        prodAwsUaeList = SharedPrefsUtils.readString(getActivity(), "PROD_AWS_UAE_LIST");

        // The heading is shown whenever parsing returns a list, even an empty one. hideOrgHeadings
        // in onResume later hides headings whose list is empty. The same pattern repeats for the
        // remaining twelve sections.
        if (Utils.getListFromString(prodList) != null) {
            txtProdHeading.setVisibility(View.VISIBLE);
            prodOrgList = Utils.getListFromString(prodList);
        } else {
            txtProdHeading.setVisibility(View.GONE);
        }

        if (Utils.getListFromString(stagList) != null) {
            txtStagHeading.setVisibility(View.VISIBLE);
            stagOrgList = Utils.getListFromString(stagList);
        } else {
            txtStagHeading.setVisibility(View.GONE);
        }

        if (Utils.getListFromString(euList) != null) {
            txtEuHeading.setVisibility(View.VISIBLE);
            euOrgList = Utils.getListFromString(euList);
        } else {
            txtEuHeading.setVisibility(View.GONE);
        }

        if (Utils.getListFromString(prodGcpList) != null) {
            txtGcpProdHeading.setVisibility(View.VISIBLE);
            prodGcpOrgList = Utils.getListFromString(prodGcpList);
        } else {
            txtGcpProdHeading.setVisibility(View.GONE);
        }

        if (Utils.getListFromString(stagGcpList) != null) {
            txtGcpStagHeading.setVisibility(View.VISIBLE);
            stagGcpOrgList = Utils.getListFromString(stagGcpList);
        } else {
            txtGcpStagHeading.setVisibility(View.GONE);
        }

        if (Utils.getListFromString(awsEastList) != null) {
            txtAwsEastHeading.setVisibility(View.VISIBLE);
            awsEastOrgList = Utils.getListFromString(awsEastList);
        } else {
            txtAwsEastHeading.setVisibility(View.GONE);
        }

        if (Utils.getListFromString(prodGcpCanadaList) != null) {
            txtGcpProdCanadaHeading.setVisibility(View.VISIBLE);
            prodGcpCanadaOrgList = Utils.getListFromString(prodGcpCanadaList);
        } else {
            txtGcpProdCanadaHeading.setVisibility(View.GONE);
        }

        if (Utils.getListFromString(prodAwsGovList) != null) {
            txtAwsGovProdHeading.setVisibility(View.VISIBLE);
            prodAwsGovOrgList = Utils.getListFromString(prodAwsGovList);
        } else {
            txtAwsGovProdHeading.setVisibility(View.GONE);
        }

        if (Utils.getListFromString(stagAwsGovList) != null) {
            txtAwsGovStagHeading.setVisibility(View.VISIBLE);
            stagAwsGovOrgList = Utils.getListFromString(stagAwsGovList);
        } else {
            txtAwsGovStagHeading.setVisibility(View.GONE);
        }

        if (Utils.getListFromString(prodAuList) != null) {
            txtAuProdHeading.setVisibility(View.VISIBLE);
            prodAuOrgList = Utils.getListFromString(prodAuList);
        } else {
            txtAuProdHeading.setVisibility(View.GONE);
        }

        if (Utils.getListFromString(canaryUsList) != null) {
            txtUsCanaryHeading.setVisibility(View.VISIBLE);
            canaryUSOrgList = Utils.getListFromString(canaryUsList);
        } else {
            txtUsCanaryHeading.setVisibility(View.GONE);
        }

        if (Utils.getListFromString(prodGcpUkList) != null) {
            txtUkGcpProdHeading.setVisibility(View.VISIBLE);
            prodGcpUkOrgList = Utils.getListFromString(prodGcpUkList);
        } else {
            txtUkGcpProdHeading.setVisibility(View.GONE);
        }

        if (Utils.getListFromString(prodAwsUaeList) != null) {
            txtAwsUaeHeading.setVisibility(View.VISIBLE);
            prodAwsUaeOrgList = Utils.getListFromString(prodAwsUaeList);
        } else {
            txtAwsUaeHeading.setVisibility(View.GONE);
        }

        // Must follow the list assignments above, because each adapter keeps the list object it is
        // given.
        setUpAdapters();

        // A failure to read or save the device name is only logged and does not stop the setup.
        try {
            SharedPrefsUtils.setDeviceName(getActivity(), Utils.getDeviceName(getActivity()));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        initSwipeListView();
    }

    /**
     * For each of the thirteen sections, sets a vertical LinearLayoutManager, builds the adapter
     * with a click lambda that passes the section's preference key, and attaches the section's
     * swipe callback. Each RecyclerView needs its own layout manager instance. The lambda
     * parameter named position hides the static field of the same name.
     */
    private void setUpAdapters() {
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        listProd.setLayoutManager(manager);
        // The key passed here must match a case label in listItemClickAction; a key that matches
        // no case makes the click do nothing after the permission check.
        prodOrgAdapter = new ProdOrgAdapter(prodOrgList, position -> listItemClickAction("PROD_LIST", position));
        // The drag flags are 0 and the swipe flag is LEFT, so rows can only be swiped left and
        // never dragged.
        new ItemTouchHelper(prodItemTouchHelperCallback).attachToRecyclerView(listProd);
        listProd.setAdapter(prodOrgAdapter);
        LinearLayoutManager stagManager = new LinearLayoutManager(getActivity());
        listStag.setLayoutManager(stagManager);
        stagOrgAdapter = new StagOrgAdapter(stagOrgList, position -> listItemClickAction("STAG_LIST", position));
        new ItemTouchHelper(stagItemTouchHelperCallback).attachToRecyclerView(listStag);
        listStag.setAdapter(stagOrgAdapter);
        LinearLayoutManager euManager = new LinearLayoutManager(getActivity());
        listEU.setLayoutManager(euManager);
        euOrgAdapter = new EUOrgAdapter(euOrgList, position -> listItemClickAction("EU_LIST", position));
        new ItemTouchHelper(euItemTouchHelperCallback).attachToRecyclerView(listEU);
        listEU.setAdapter(euOrgAdapter);
        LinearLayoutManager gcpStagManager = new LinearLayoutManager(getActivity());
        listGcpStag.setLayoutManager(gcpStagManager);
        stagGcpOrgAdapter = new StagGcpOrgAdapter(stagGcpOrgList, position -> listItemClickAction("STAG_GCP_LIST", position));
        new ItemTouchHelper(stagGcpItemTouchHelperCallback).attachToRecyclerView(listGcpStag);
        listGcpStag.setAdapter(stagGcpOrgAdapter);
        LinearLayoutManager gcpProdManager = new LinearLayoutManager(getActivity());
        listGcpProd.setLayoutManager(gcpProdManager);
        prodGcpOrgAdapter = new ProdGcpOrgAdapter(prodGcpOrgList, position -> listItemClickAction("PROD_GCP_LIST", position));
        new ItemTouchHelper(prodGcpItemTouchHelperCallback).attachToRecyclerView(listGcpProd);
        listGcpProd.setAdapter(prodGcpOrgAdapter);
        LinearLayoutManager awsEastManager = new LinearLayoutManager(getActivity());
        listAwsEast.setLayoutManager(awsEastManager);
        awsEastOrgAdapter = new AWSEastOrgAdapter(awsEastOrgList, position -> listItemClickAction("AWS_EAST_LIST", position));
        new ItemTouchHelper(awsEastItemTouchHelperCallback).attachToRecyclerView(listAwsEast);
        listAwsEast.setAdapter(awsEastOrgAdapter);
        LinearLayoutManager prodGcpManager = new LinearLayoutManager(getActivity());
        listGcpProdCanada.setLayoutManager(prodGcpManager);
        prodGcpCanadaOrgAdapter = new ProdGcpCanadaOrgAdapter(prodGcpCanadaOrgList, position -> listItemClickAction("PROD_GCP_CANADA_LIST", position));
        new ItemTouchHelper(prodGcpCanadaItemTouchHelperCallback).attachToRecyclerView(listGcpProdCanada);
        listGcpProdCanada.setAdapter(prodGcpCanadaOrgAdapter);
        LinearLayoutManager awsGovProdManager = new LinearLayoutManager(getActivity());
        listAwsGovProd.setLayoutManager(awsGovProdManager);
        prodAwsGovOrgAdapter = new ProdAwsGovOrgAdapter(prodAwsGovOrgList, position -> listItemClickAction("PROD_AWS_GOV_LIST", position));
        new ItemTouchHelper(prodAwsGovItemTouchHelperCallback).attachToRecyclerView(listAwsGovProd);
        listAwsGovProd.setAdapter(prodAwsGovOrgAdapter);
        LinearLayoutManager awsGovStagManager = new LinearLayoutManager(getActivity());
        listAwsGovStag.setLayoutManager(awsGovStagManager);
        stagAwsGovOrgAdapter = new StagAwsGovOrgAdapter(stagAwsGovOrgList, position -> listItemClickAction("STAG_AWS_GOV_LIST", position));
        new ItemTouchHelper(stagAwsGovItemTouchHelperCallback).attachToRecyclerView(listAwsGovStag);
        listAwsGovStag.setAdapter(stagAwsGovOrgAdapter);
        LinearLayoutManager auProdManager = new LinearLayoutManager(getActivity());
        listAuProd.setLayoutManager(auProdManager);
        prodAuOrgAdapter = new ProdAuOrgAdapter(prodAuOrgList, position -> listItemClickAction("PROD_AU_LIST", position));
        new ItemTouchHelper(prodAuItemTouchHelperCallback).attachToRecyclerView(listAuProd);
        listAuProd.setAdapter(prodAuOrgAdapter);
        LinearLayoutManager canaryUsManager = new LinearLayoutManager(getActivity());
        listCanaryUS.setLayoutManager(canaryUsManager);
        canaryUsOrgAdapter = new CanaryUsOrgAdapter(canaryUSOrgList, position -> listItemClickAction("CANARY_US_LIST", position));
        new ItemTouchHelper(canaryUsItemTouchHelperCallback).attachToRecyclerView(listCanaryUS);
        listCanaryUS.setAdapter(canaryUsOrgAdapter);
        LinearLayoutManager ukGcpProdManager = new LinearLayoutManager(getActivity());
        listUKGcpProd.setLayoutManager(ukGcpProdManager);
        prodGcpUkOrgAdapter = new ProdGcpUkOrgAdapter(prodGcpUkOrgList, position -> listItemClickAction("PROD_GCP_UK_LIST", position));
        new ItemTouchHelper(prodGcpUkItemTouchHelperCallback).attachToRecyclerView(listUKGcpProd);
        listUKGcpProd.setAdapter(prodGcpUkOrgAdapter);
        LinearLayoutManager awsUaeProdManager = new LinearLayoutManager(getActivity());
        listAwsUaeProd.setLayoutManager(awsUaeProdManager);
        prodAwsUaeOrgAdapter = new ProdAwsUaeOrgAdapter(prodAwsUaeOrgList, position -> listItemClickAction("PROD_AWS_UAE_LIST", position));
        new ItemTouchHelper(prodAwsUaeItemTouchHelperCallback).attachToRecyclerView(listAwsUaeProd);
        listAwsUaeProd.setAdapter(prodAwsUaeOrgAdapter);
    }

    /**
     * Swipe handler for the production section. onMove returns false, so rows never reorder.
     * onSwiped maps the adapter position to a name in prodOrgList, which is valid because the
     * adapter wraps that same list, and removes that organisation.
     */
    ItemTouchHelper.SimpleCallback prodItemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT) {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            int position = viewHolder.getAdapterPosition();
            // The name is taken from the in-memory list before removal; removeOrgFromList then
            // updates the stored and in-memory lists and deletes the files.
            removeOrgFromList("PROD_LIST", prodOrgList.get(position));
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // The superclass call applies the row's horizontal translation first, and the delete
            // background is drawn afterwards.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            drawSwipeBackground(c, viewHolder, dX);

        }
    };

    /**
     * Same swipe handling as the production section, but for the staging key and stagOrgList.
     */
    ItemTouchHelper.SimpleCallback stagItemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT) {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            int position = viewHolder.getAdapterPosition();
            removeOrgFromList("STAG_LIST", stagOrgList.get(position));
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            drawSwipeBackground(c, viewHolder, dX);

        }
    };

    /**
     * Same swipe handling as the production section, for the "EU_LIST" key and euOrgList.
     */
    ItemTouchHelper.SimpleCallback euItemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT) {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            int position = viewHolder.getAdapterPosition();
            removeOrgFromList("EU_LIST", euOrgList.get(position));
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            drawSwipeBackground(c, viewHolder, dX);

        }
    };


    /**
     * Same swipe handling, for the "STAG_GCP_LIST" key and stagGcpOrgList.
     */
    ItemTouchHelper.SimpleCallback stagGcpItemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT) {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            int position = viewHolder.getAdapterPosition();
            removeOrgFromList("STAG_GCP_LIST", stagGcpOrgList.get(position));
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            drawSwipeBackground(c, viewHolder, dX);

        }
    };

    /**
     * Same swipe handling, for the "PROD_GCP_LIST" key and prodGcpOrgList.
     */
    ItemTouchHelper.SimpleCallback prodGcpItemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT) {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            int position = viewHolder.getAdapterPosition();
            removeOrgFromList("PROD_GCP_LIST", prodGcpOrgList.get(position));
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            drawSwipeBackground(c, viewHolder, dX);

        }
    };

    /**
     * Same swipe handling, for the "AWS_EAST_LIST" key and awsEastOrgList.
     */
    ItemTouchHelper.SimpleCallback awsEastItemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT) {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            int position = viewHolder.getAdapterPosition();
            removeOrgFromList("AWS_EAST_LIST", awsEastOrgList.get(position));
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            drawSwipeBackground(c, viewHolder, dX);

        }
    };

    /**
     * Same swipe handling, for the "PROD_GCP_CANADA_LIST" key and prodGcpCanadaOrgList.
     */
    ItemTouchHelper.SimpleCallback prodGcpCanadaItemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT) {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            int position = viewHolder.getAdapterPosition();
            removeOrgFromList("PROD_GCP_CANADA_LIST", prodGcpCanadaOrgList.get(position));
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            drawSwipeBackground(c, viewHolder, dX);

        }
    };

    /**
     * Same swipe handling, for the "PROD_AWS_GOV_LIST" key and prodAwsGovOrgList.
     */
    ItemTouchHelper.SimpleCallback prodAwsGovItemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT) {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            int position = viewHolder.getAdapterPosition();
            removeOrgFromList("PROD_AWS_GOV_LIST", prodAwsGovOrgList.get(position));
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            drawSwipeBackground(c, viewHolder, dX);

        }
    };

    /**
     * Same swipe handling, for the "STAG_AWS_GOV_LIST" key and stagAwsGovOrgList.
     */
    ItemTouchHelper.SimpleCallback stagAwsGovItemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT) {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            int position = viewHolder.getAdapterPosition();
            removeOrgFromList("STAG_AWS_GOV_LIST", stagAwsGovOrgList.get(position));
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            drawSwipeBackground(c, viewHolder, dX);

        }
    };


    /**
     * Same swipe handling, for the "PROD_AU_LIST" key and prodAuOrgList.
     */
    ItemTouchHelper.SimpleCallback prodAuItemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT) {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            int position = viewHolder.getAdapterPosition();
            removeOrgFromList("PROD_AU_LIST", prodAuOrgList.get(position));
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            drawSwipeBackground(c, viewHolder, dX);

        }
    };

    /**
     * Same swipe handling, for the "CANARY_US_LIST" key and canaryUSOrgList.
     */
    ItemTouchHelper.SimpleCallback canaryUsItemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT) {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            int position = viewHolder.getAdapterPosition();
            removeOrgFromList("CANARY_US_LIST", canaryUSOrgList.get(position));
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            drawSwipeBackground(c, viewHolder, dX);

        }
    };


    /**
     * Same swipe handling, for the "PROD_GCP_UK_LIST" key and prodGcpUkOrgList.
     */
    ItemTouchHelper.SimpleCallback prodGcpUkItemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT) {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            int position = viewHolder.getAdapterPosition();
            removeOrgFromList("PROD_GCP_UK_LIST", prodGcpUkOrgList.get(position));
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            drawSwipeBackground(c, viewHolder, dX);

        }
    };


    /**
     * Same swipe handling, for the "PROD_AWS_UAE_LIST" key and prodAwsUaeOrgList.
     */
    ItemTouchHelper.SimpleCallback prodAwsUaeItemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT) {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            int position = viewHolder.getAdapterPosition();
            removeOrgFromList("PROD_AWS_UAE_LIST", prodAwsUaeOrgList.get(position));
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            drawSwipeBackground(c, viewHolder, dX);

        }
    };


    /**
     * Called on every draw frame of a swipe. It builds a fresh Paint each time and hands the
     * drawing of the label to drawText.
     */
    private void drawSwipeBackground(Canvas c, RecyclerView.ViewHolder viewHolder, float dX) {

        View itemView = viewHolder.itemView;

        Paint paint = new Paint();

        drawText(DELETE, c, paint, itemView);
    }

    /**
     * Fills the canvas's current clip with the red color resource, then draws the text
     * right-aligned 40 px from the row's right edge. The text is vertically centred on the row:
     * for top 100, height 200, ascent -37 and descent 10, the baseline is 100 + 100 - (-27 / 2) =
     * 213.5, truncated to 213.
     */
    private void drawText(String text, Canvas c, Paint paint, View itemView) {

        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(50);
        paint.setTextAlign(Paint.Align.RIGHT);
        int xPos = itemView.getRight() - 40;
        // getHeight() / 2 is integer division, so an odd height loses half a pixel before the
        // float text offset is added.
        int yPos = (int) ((itemView.getTop() + itemView.getHeight() / 2 - ((paint.descent() + paint.ascent()) / 2)));

        // requireContext throws when the fragment is detached, so this drawing relies on the
        // fragment being attached during swipes.
        c.drawColor(ContextCompat.getColor(requireContext(), R.color.color_red));
        c.drawText(text, xPos, yPos, paint);
    }

    /**
     * Missing runtime permissions are requested first and the click is not retried afterwards.
     * Otherwise the section key selects the list: the row index and list are saved for a possible
     * storage grant, the network and storage checks run, and the list is marked disabled before
     * downloading. onResume re-enables every list.
     */
    private void listItemClickAction(String listName, int position) {

        List<String> missingPermissions = getMissingPermissionsList();

        if (missingPermissions.size() > 0) {
            askForPermissions(missingPermissions);
        } else {
            switch (listName) {
                case "PROD_LIST":
                    // Writes the static field through this, so the index survives until
                    // onRequestPermissionsResult reads it.
                    this.position = position;
                    firstTimeList = prodOrgList;
                    // The network check comes before the storage check. When storage access is
                    // missing, nothing further happens for this click, and no prompt is shown from
                    // here.
                    if (!networkPresent) {
                        showInternetNotPresentDialog();
                    } else {
                        if (isStoragePermissionGranted()) {
                            listProd.setEnabled(false);

                            downloadFiles(position, prodOrgList);
                        }
                    }

                    break;
                case "STAG_LIST":
                    this.position = position;
                    firstTimeList = stagOrgList;
                    if (!networkPresent) {
                        showInternetNotPresentDialog();
                    } else {
                        if (isStoragePermissionGranted()) {
                            listStag.setEnabled(false);

                            downloadFiles(position, stagOrgList);
                        }
                    }
                    break;
                case "EU_LIST":
                    this.position = position;
                    firstTimeList = euOrgList;
                    if (!networkPresent) {
                        showInternetNotPresentDialog();
                    } else {
                        if (isStoragePermissionGranted()) {
                            listEU.setEnabled(false);

                            downloadFiles(position, euOrgList);
                        }
                    }
                    break;

                case "PROD_GCP_LIST":
                    this.position = position;
                    firstTimeList = prodGcpOrgList;
                    if (!networkPresent) {
                        showInternetNotPresentDialog();
                    } else {
                        if (isStoragePermissionGranted()) {
                            listGcpProd.setEnabled(false);

                            downloadFiles(position, prodGcpOrgList);
                        }
                    }
                    break;
                case "STAG_GCP_LIST":
                    this.position = position;
                    firstTimeList = stagGcpOrgList;
                    if (!networkPresent) {
                        showInternetNotPresentDialog();
                    } else {
                        if (isStoragePermissionGranted()) {
                            listGcpStag.setEnabled(false);

                            downloadFiles(position, stagGcpOrgList);
                        }
                    }
                    break;
                case "AWS_EAST_LIST":
                    this.position = position;
                    firstTimeList = awsEastOrgList;
                    if (!networkPresent) {
                        showInternetNotPresentDialog();
                    } else {
                        if (isStoragePermissionGranted()) {
                            listAwsEast.setEnabled(false);

                            downloadFiles(position, awsEastOrgList);
                        }
                    }
                    break;
                case "PROD_GCP_CANADA_LIST":
                    this.position = position;
                    firstTimeList = prodGcpCanadaOrgList;
                    if (!networkPresent) {
                        showInternetNotPresentDialog();
                    } else {
                        if (isStoragePermissionGranted()) {
                            listGcpProdCanada.setEnabled(false);

                            downloadFiles(position, prodGcpCanadaOrgList);
                        }
                    }
                    break;
                case "PROD_AWS_GOV_LIST":
                    this.position = position;
                    firstTimeList = prodAwsGovOrgList;
                    if (!networkPresent) {
                        showInternetNotPresentDialog();
                    } else {
                        if (isStoragePermissionGranted()) {
                            listAwsGovProd.setEnabled(false);

                            downloadFiles(position, prodAwsGovOrgList);
                        }
                    }
                    break;
                case "STAG_AWS_GOV_LIST":
                    this.position = position;
                    firstTimeList = stagAwsGovOrgList;
                    if (!networkPresent) {
                        showInternetNotPresentDialog();
                    } else {
                        if (isStoragePermissionGranted()) {
                            listAwsGovStag.setEnabled(false);

                            downloadFiles(position, stagAwsGovOrgList);
                        }
                    }
                    break;
                case "PROD_AU_LIST":
                    this.position = position;
                    firstTimeList = prodAuOrgList;
                    if (!networkPresent) {
                        showInternetNotPresentDialog();
                    } else {
                        if (isStoragePermissionGranted()) {
                            listAuProd.setEnabled(false);

                            downloadFiles(position, prodAuOrgList);
                        }
                    }
                    break;
                case "CANARY_US_LIST":
                    this.position = position;
                    firstTimeList = canaryUSOrgList;
                    if (!networkPresent) {
                        showInternetNotPresentDialog();
                    } else {
                        if (isStoragePermissionGranted()) {
                            listCanaryUS.setEnabled(false);

                            downloadFiles(position, canaryUSOrgList);
                        }
                    }
                    break;
                case "PROD_GCP_UK_LIST":
                    this.position = position;
                    firstTimeList = prodGcpUkOrgList;
                    if (!networkPresent) {
                        showInternetNotPresentDialog();
                    } else {
                        if (isStoragePermissionGranted()) {
                            listUKGcpProd.setEnabled(false);

                            downloadFiles(position, prodGcpUkOrgList);
                        }
                    }
                    break;
                case "PROD_AWS_UAE_LIST":
                    this.position = position;
                    firstTimeList = prodAwsUaeOrgList;
                    if (!networkPresent) {
                        showInternetNotPresentDialog();
                    } else {
                        if (isStoragePermissionGranted()) {
                            listAwsUaeProd.setEnabled(false);
                            downloadFiles(position, prodAwsUaeOrgList);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Informational only: OK has no action and the dismiss listener is empty, so the user must
     * grant storage access elsewhere and click again.
     */
    private void showStoragePermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Functionality limited");
        builder.setMessage("Since Storage access has not been granted, this app will not be able to store and access the configuration files, please provide storage access to proceed.");
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
            }
        });
        builder.show();
    }

    /**
     * Reports false while the fragment is detached, which blocks any download started from a click
     * or from saveOrgModel.
     */
    public boolean isStoragePermissionGranted() {
        if (getActivity() != null) {
            return Utils.checkStoragePermission(getActivity());
        } else return false;
    }

    /**
     * Runs only while attached and online. It picks the next screen, parses the three JSON
     * strings, saves the organisation name, starts any asset update, fills the intent with the org
     * token, name and parsed objects, saves the token and clears the notification data before
     * starting the activity. A JSON error stops it before startActivity.
     */
    private void loadOrg() {
        if (getActivity() != null && networkPresent) {
            Intent intent;
            // Routing: notification and help flow go to UHHomeActivity, notification alone goes to
            // OrganisationActivity, and anything else goes to SelectionActivity. The flag is reset
            // so that a later load from a list click goes to the selection screen.
            if (openedByNotification) {
                if (isUberHelpFlow) {
                    openedByNotification = false;
                    intent = new Intent(getActivity(), UHHomeActivity.class);

                } else {
                    openedByNotification = false;
                    intent = new Intent(getActivity(), OrganisationActivity.class);
                }
            } else
                intent = new Intent(getActivity(), SelectionActivity.class);

            try {
                // JsonSyntaxException extends JsonParseException in Gson, so the syntax case must
                // be caught first; only that case shows the "Invalid Json!" toast.
                JsonResourceManager schemeManager = new JsonResourceManager(schemeJson);
                schemeJsonObject = schemeManager.convertTo(SchemeJson.class);
                JsonResourceManager contentManager = new JsonResourceManager(contentJson);
                contentJsonObject = contentManager.convertTo(ContentJson.class);
                JsonResourceManager personaManager = new JsonResourceManager(personaJson);
                personaJsonObject = personaManager.convertTo(PersonaJson.class);


                // A missing content object, or a missing org field in it, stores "Anonymous" as
                // the organisation name.
                if (contentJsonObject != null && contentJsonObject.getOrg() != null) {
                    SharedPrefsUtils.saveOrgName(getActivity(), contentJsonObject.getOrg());
                } else {
                    SharedPrefsUtils.saveOrgName(getActivity(), "Anonymous");
                }

                // Asset downloads start here, before the next activity opens, and finish in the
                // background. Their callbacks use currentOrgName and dirAbsolutePath as they stand
                // when they complete.
                if (schemeJsonObject != null) {
                    namedAssetVersion = schemeJsonObject.getNamedVersion();
                    discoveredAssetVersion = schemeJsonObject.getDiscoveredVersion();
                    checkAndDownloadAssets(namedAssetVersion, discoveredAssetVersion);
                }

                // orgModel comes from the last downloadFiles call. A null orgModel here throws a
                // NullPointerException, which these catch clauses do not handle.
                intent.putExtra("env", orgModel.getEnvType());
                intent.putExtra("invitation_secret", orgModel.getSdkToken());
                intent.putExtra("invitation_name", orgModel.getInvitationName());
                intent.putExtra("content_json", contentJsonObject);
                intent.putExtra("scheme_json", schemeJsonObject);
                intent.putExtra("persona_json", personaJsonObject);

                SharedPrefsUtils.saveSdkToken(getActivity(), orgModel.getSdkToken());
                SharedPrefsUtils.saveSdkTokenName(getActivity(), orgModel.getInvitationName());
                // Resets the saved notification secret and name, which onResume checks on every
                // return to this fragment.
                clearSavedSharedPrefFromNotification();
                startActivity(intent);
            } catch (JsonSyntaxException e) {
                Toast.makeText(getActivity(), "Invalid Json!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the stored version of each asset kind under a key suffixed with currentOrgName, with
     * "-1" as the ternary's fallback. It asks Utils.versionComparision whether the new version
     * should replace the stored one. Each kind that qualifies gets its own AssetsDownloader, so
     * both may run at once.
     */
    private void checkAndDownloadAssets(String namedVersion, String discoveredVersion) {

        String namedVersionpresented = SharedPrefsUtils.readString(getActivity(), "named_assets_version_" + currentOrgName) != "" ? SharedPrefsUtils.readString(getActivity(), "named_assets_version_" + currentOrgName) : "-1";
        String discoveredVersionpresented = SharedPrefsUtils.readString(getActivity(), "discovered_asset_version_" + currentOrgName) != "" ? SharedPrefsUtils.readString(getActivity(), "discovered_asset_version_" + currentOrgName) : "-1";

        if (Utils.versionComparision(namedVersion, namedVersionpresented)) {
            AssetsDownloader downloader = new AssetsDownloader();
            downloader.onImageDownloadComplete(this);
            // The second parameter comes back as assetName in taskComplete, where it chooses the
            // file name and the preference key to update.
            downloader.execute(fileBaseUrl, "named");
        }

        if (Utils.versionComparision(discoveredVersion, discoveredVersionpresented)) {
            AssetsDownloader downloader = new AssetsDownloader();
            downloader.onImageDownloadComplete(this);
            downloader.execute(fileBaseUrl, "discovered");
        }
    }

    /**
     * Asset download callback; it only passes the bitmap and its kind on to saveAsset.
     */
    @Override
    public void taskComplete(Bitmap bitmap, String assetName) {
        saveAsset(bitmap, assetName);
    }

    /**
     * Writes the bitmap as "<kind>.png" into the current organisation's directory, deleting an
     * older file first. The version is stored only after the write finishes, so a failed write
     * leaves the old version and the next load tries again. For PNG, Bitmap.compress ignores the
     * quality value of 100.
     */
    private void saveAsset(Bitmap bitmap, String assetName) {
        File folder = new File(dirAbsolutePath);
        File newFile = new File(folder, assetName + ".png");

        if (newFile.exists()) {
            boolean isFileDeleted = newFile.delete();
            Log.d(TAG, "saveAsset: " + isFileDeleted);
        }

        try {
            FileOutputStream outputStream = new FileOutputStream(newFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            updateFileVersion(assetName);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Only the kinds "named" and "discovered" update a version; any other name is ignored.
     */
    private void updateFileVersion(String assetName) {
        if (assetName.equals("named")) {
            SharedPrefsUtils.writeString(getActivity(), "named_assets_version_" + currentOrgName, namedAssetVersion);
        } else if (assetName.equals("discovered")) {
            SharedPrefsUtils.writeString(getActivity(), "discovered_asset_version_" + currentOrgName, discoveredAssetVersion);
        }
    }

    /**
     * Called by FileDownloader when its work ends, whether or not every file arrived;
     * onAsyncTaskResult then checks what was actually written.
     */
    @Override
    public void taskStatus() {
        onAsyncTaskResult();
    }

    /**
     * Reads scheme.json, content.json and persona.json from the current organisation's directory.
     * Each one that is missing is replaced by the bundled local file of the same base name. With
     * all three present, permissions are rechecked and loadOrg runs. Otherwise an invalid-JSON
     * dialog appears when online, and the no-internet dialog when offline.
     */
    private void onAsyncTaskResult() {
        schemeJson = FileUtility.readJsonFile(getActivity(), dirAbsolutePath, "scheme.json");
        contentJson = FileUtility.readJsonFile(getActivity(), dirAbsolutePath, "content.json");
        personaJson = FileUtility.readJsonFile(getActivity(), dirAbsolutePath, "persona.json");

        // The local fallback needs a context, so a detached fragment leaves the value null and
        // ends up in the dialog branch.
        if (schemeJson == null && getActivity() != null) {
            schemeJson = FileUtility.readLocalFile(getActivity(), "scheme");
        }
        if (contentJson == null && getActivity() != null) {
            contentJson = FileUtility.readLocalFile(getActivity(), "content");
        }
        if (personaJson == null && getActivity() != null) {
            personaJson = FileUtility.readLocalFile(getActivity(), "persona");
        }
        // Permissions are rechecked because they can be revoked while the download runs; asking
        // for them ends this path without calling loadOrg.
        if (schemeJson != null && contentJson != null && personaJson != null) {
            List<String> missingPermissions = getMissingPermissionsList();

            if (missingPermissions.size() > 0) {
                askForPermissions(missingPermissions);
            } else loadOrg();
        } else {
            if (networkPresent) showInvalidJsonDialog();
            else showInternetNotPresentDialog();
        }
    }

    /**
     * Same layout as the enrollment failure dialog, with the error title and the invalid-files
     * message; the reference is local, so onPause does not close it.
     */
    private void showInvalidJsonDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.enrollment_failed_dialog, null);
        builder.setView(view);
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();

        TextView txtOk = view.findViewById(R.id.txt_ok);
        TextView title = view.findViewById(R.id.txt_title);
        TextView message = view.findViewById(R.id.txt_message);

        title.setText(R.string.error);
        message.setText(R.string.invalid_json_files);

        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Takes the org name from list[position], or from the notification invitation name, or from
     * the static orgName when the list is null. A null list with position -1 is the path used
     * after a notification. Any failure here is only logged, so no download
     * starts.
     */
    private void downloadFiles(int position, ArrayList<String> list) {

        // A bad index, a missing stored model or a model without an environment throws inside this
        // try and is logged by the catch.
        try {
            if (list != null) {
                currentOrgName = list.get(position);
            } else {
                currentOrgName = TextUtils.isEmpty(orgInvitationName) ? orgName : orgInvitationName;
            }

            // The name is saved as the current invitation before the model is read; the model JSON
            // is stored under the organisation's name itself by saveOrgModel.
            SharedPrefsUtils.writeInvitationName(getActivity(), currentOrgName);
            currentInvitationModel = SharedPrefsUtils.readString(getActivity(), currentOrgName);
            orgModel = gson.fromJson(currentInvitationModel, OrgModel.class);

            String env = orgModel.getEnvType();
            SharedPrefsUtils.setEnvironment(getActivity(), env);
            String orgId = orgModel.getOrgId();
            SharedPrefsUtils.setCurrentOrgId(getActivity(), orgId);
            String currentEnv = "";

            // P, S and E match in either case, while the other codes are case-sensitive, so "g"
            // and "G", "f" and "F", and "c" and "C" select different environments. An unmatched
            // code leaves currentEnv empty and fileBaseUrl at its value from the previous call.
            if (env.equalsIgnoreCase("P")) {
                currentEnv = "PRODUCTION";
                fileBaseUrl = "https://s3.amazonaws.com/app-platform-contents/orgs/" + orgId + "/";
            } else if (env.equalsIgnoreCase("S")) {
                currentEnv = "STAGING";
                fileBaseUrl = "https://s3.amazonaws.com/app-platform-contents/orgs/" + orgId + "/";
            } else if (env.equalsIgnoreCase("E")) {
                currentEnv = "EU";
                fileBaseUrl = "https://s3.amazonaws.com/app-platform-contents/orgs/" + orgId + "/";
            } else if (env.equals("g")) {
                currentEnv = "STAGING_GCP";
                fileBaseUrl = "https://storage.googleapis.com/app-platform-contents/orgs/" + orgId + "/";
            } else if (env.equals("G")) {
                currentEnv = "PRODUCTION_GCP";
                fileBaseUrl = "https://storage.googleapis.com/app-platform-contents/orgs/" + orgId + "/";
            } else if (env.equals("M")) {
                currentEnv = "AWS_EAST";
                fileBaseUrl = "https://s3.amazonaws.com/app-platform-contents/orgs/" + orgId + "/";
            } else if (env.equals("C")) {
                currentEnv = "PRODUCTION_GCP_CANADA";
                fileBaseUrl = "https://storage.googleapis.com/app-platform-contents/orgs/" + orgId + "/";
            } else if (env.equals("F")) {
                currentEnv = "PRODUCTION_AWS_GOV";
                fileBaseUrl = "https://s3.amazonaws.com/app-platform-contents/orgs/" + orgId + "/";
            } else if (env.equals("f")) {
                currentEnv = "STAGING_AWS_GOV";
                fileBaseUrl = "https://s3.amazonaws.com/app-platform-contents/orgs/" + orgId + "/";
            } else if (env.equals("A")) {
                currentEnv = "PRODUCTION_AU";
                fileBaseUrl = "https://s3.amazonaws.com/app-platform-contents/orgs/" + orgId + "/";
            } else if (env.equals("c")) {
                currentEnv = "CANARY_US";
                fileBaseUrl = "https://s3.amazonaws.com/app-platform-contents/orgs/" + orgId + "/";
            } else if (env.equals("U")) {
                currentEnv = "PRODUCTION_GCP_UK";
                fileBaseUrl = "https://s3.amazonaws.com/app-platform-contents/orgs/" + orgId + "/";
            } else if (env.equals("Y")) {
                currentEnv = "PRODUCTION_AWS_UAE";
                fileBaseUrl = "https://s3.amazonaws.com/app-platform-contents/orgs/" + orgId + "/";
            }

            // The child directory is created before its path is resolved and saved, so the
            // downloader and later readers see an existing folder.
            FileUtility.createChildDir(getActivity(), orgId, currentEnv);
            dirAbsolutePath = FileUtility.getDirAbsolutePath(getActivity(), currentEnv, orgId);
            SharedPrefsUtils.saveDownloadedFilesPath(getActivity(), dirAbsolutePath);
            // FileDownloader receives the target directory first and the base address second.
            String[] params = {dirAbsolutePath, fileBaseUrl};

            // A new downloader is built for each call, because an AsyncTask-style execute may only
            // run once per instance; the completion listener must be set before execute.
            fileDownloader = new FileDownloader(getActivity());
            fileDownloader.setOnTaskCompletion(this);
            fileDownloader.execute(params);

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Persists a newly enrolled organisation. It writes the model JSON under the name, the config
     * under the secret followed directly by the name (the key downloadAppropriateFiles reads
     * back), the org secret, current org id and environment, then downloads at once when storage
     * access is granted.
     */
    private void saveOrgModel(String invName, String orgId, String envType, String invSecret) {

        OrgModel newOrgModel = new OrgModel(invName, orgId, envType, invSecret);
        SharedPrefsUtils.writeString(getActivity(), invName, gson.toJson(newOrgModel));
        SharedPrefsUtils.saveConfig(getActivity(), newOrgModel, invSecret + invName);
        SharedPrefsUtils.writeInvitationName(getActivity(), invName);
        SharedPrefsUtils.saveOrgSecret(getActivity(), orgId, invSecret);
        SharedPrefsUtils.setCurrentOrgId(getActivity(), orgId);
        SharedPrefsUtils.setEnvironment(getActivity(), envType);

        if (isStoragePermissionGranted()) {
            // A one-element list with index 0 makes downloadFiles pick exactly the new name;
            // position and firstTimeList are left unchanged.
            downloadFiles(0, new ArrayList<>(Arrays.asList(invName)));
        }
    }

    /**
     * Adds a newly enrolled name to the section chosen by its environment code, using the same
     * case rules as downloadFiles. The duplicate check reads the stored string, not the in-memory
     * list. Adding shows the heading, appends the name, rewrites the stored JSON from the
     * in-memory list and refreshes the adapter. An unknown code only shows a toast.
     */
    private void createOrgList(String invName, String envId) {

        if (envId.equalsIgnoreCase("P")) {
            String list = SharedPrefsUtils.readString(getActivity(), "PROD_LIST");
            if (checkForDuplicates(list, invName)) {
                // The heading is made visible only when the first name is added; later additions
                // leave it as it is.
                if (prodOrgList.size() == 0)
                    txtProdHeading.setVisibility(View.VISIBLE);
                prodOrgList.add(invName);
                // The whole in-memory list is written back, so the stored list equals the
                // in-memory one after each addition.
                SharedPrefsUtils.writeString(getActivity(), "PROD_LIST", new Gson().toJson(prodOrgList));
                prodOrgAdapter.notifyDataSetChanged();
            }
        } else if (envId.equalsIgnoreCase("S")) {
            String list = SharedPrefsUtils.readString(getActivity(), "STAG_LIST");
            if (checkForDuplicates(list, invName)) {
                if (stagOrgList.size() == 0)
                    txtStagHeading.setVisibility(View.VISIBLE);
                stagOrgList.add(invName);
                SharedPrefsUtils.writeString(getActivity(), "STAG_LIST", new Gson().toJson(stagOrgList));
                stagOrgAdapter.notifyDataSetChanged();
            }
        } else if (envId.equalsIgnoreCase("E")) {
            String list = SharedPrefsUtils.readString(getActivity(), "EU_LIST");
            if (checkForDuplicates(list, invName)) {
                if (euOrgList.size() == 0)
                    txtEuHeading.setVisibility(View.VISIBLE);
                euOrgList.add(invName);
                SharedPrefsUtils.writeString(getActivity(), "EU_LIST", new Gson().toJson(euOrgList));
                euOrgAdapter.notifyDataSetChanged();
            }
        } else if (envId.equals("g")) {
            String list = SharedPrefsUtils.readString(getActivity(), "STAG_GCP_LIST");
            if (checkForDuplicates(list, invName)) {
                if (stagGcpOrgList.size() == 0)
                    txtGcpStagHeading.setVisibility(View.VISIBLE);
                stagGcpOrgList.add(invName);
                SharedPrefsUtils.writeString(getActivity(), "STAG_GCP_LIST", new Gson().toJson(stagGcpOrgList));
                stagGcpOrgAdapter.notifyDataSetChanged();
            }
        } else if (envId.equals("G")) {
            String list = SharedPrefsUtils.readString(getActivity(), "PROD_GCP_LIST");
            if (checkForDuplicates(list, invName)) {
                if (prodGcpOrgList.size() == 0)
                    txtGcpProdHeading.setVisibility(View.VISIBLE);
                prodGcpOrgList.add(invName);
                SharedPrefsUtils.writeString(getActivity(), "PROD_GCP_LIST", new Gson().toJson(prodGcpOrgList));
                prodGcpOrgAdapter.notifyDataSetChanged();
            }
        } else if (envId.equals("M")) {
            String list = SharedPrefsUtils.readString(getActivity(), "AWS_EAST_LIST");
            if (checkForDuplicates(list, invName)) {
                if (awsEastOrgList.size() == 0)
                    txtAwsEastHeading.setVisibility(View.VISIBLE);
                awsEastOrgList.add(invName);
                SharedPrefsUtils.writeString(getActivity(), "AWS_EAST_LIST", new Gson().toJson(awsEastOrgList));
                awsEastOrgAdapter.notifyDataSetChanged();
            }
        } else if (envId.equals("C")) {
            String list = SharedPrefsUtils.readString(getActivity(), "PROD_GCP_CANADA_LIST");
            if (checkForDuplicates(list, invName)) {
                if (prodGcpCanadaOrgList.size() == 0)
                    txtGcpProdCanadaHeading.setVisibility(View.VISIBLE);
                prodGcpCanadaOrgList.add(invName);
                SharedPrefsUtils.writeString(getActivity(), "PROD_GCP_CANADA_LIST", new Gson().toJson(prodGcpCanadaOrgList));
                prodGcpCanadaOrgAdapter.notifyDataSetChanged();
            }
        } else if (envId.equals("F")) {
            String list = SharedPrefsUtils.readString(getActivity(), "PROD_AWS_GOV_LIST");
            if (checkForDuplicates(list, invName)) {
                if (prodAwsGovOrgList.size() == 0)
                    txtAwsGovProdHeading.setVisibility(View.VISIBLE);
                prodAwsGovOrgList.add(invName);
                SharedPrefsUtils.writeString(getActivity(), "PROD_AWS_GOV_LIST", new Gson().toJson(prodAwsGovOrgList));
                prodAwsGovOrgAdapter.notifyDataSetChanged();
            }
        } else if (envId.equals("f")) {
            String list = SharedPrefsUtils.readString(getActivity(), "STAG_AWS_GOV_LIST");
            if (checkForDuplicates(list, invName)) {
                if (stagAwsGovOrgList.size() == 0)
                    txtAwsGovStagHeading.setVisibility(View.VISIBLE);
                stagAwsGovOrgList.add(invName);
                SharedPrefsUtils.writeString(getActivity(), "STAG_AWS_GOV_LIST", new Gson().toJson(stagAwsGovOrgList));
                stagAwsGovOrgAdapter.notifyDataSetChanged();
            }
        } else if (envId.equals("A")) {
            String list = SharedPrefsUtils.readString(getActivity(), "PROD_AU_LIST");
            if (checkForDuplicates(list, invName)) {
                if (prodAuOrgList.size() == 0)
                    txtAuProdHeading.setVisibility(View.VISIBLE);
                prodAuOrgList.add(invName);
                SharedPrefsUtils.writeString(getActivity(), "PROD_AU_LIST", new Gson().toJson(prodAuOrgList));
                prodAuOrgAdapter.notifyDataSetChanged();
            }
        } else if (envId.equals("c")) {
            String list = SharedPrefsUtils.readString(getActivity(), "CANARY_US_LIST");
            if (checkForDuplicates(list, invName)) {
                if (canaryUSOrgList.size() == 0)
                    txtUsCanaryHeading.setVisibility(View.VISIBLE);
                canaryUSOrgList.add(invName);
                SharedPrefsUtils.writeString(getActivity(), "CANARY_US_LIST", new Gson().toJson(canaryUSOrgList));
                canaryUsOrgAdapter.notifyDataSetChanged();
            }
        } else if (envId.equals("U")) {
            String list = SharedPrefsUtils.readString(getActivity(), "PROD_GCP_UK_LIST");
            if (checkForDuplicates(list, invName)) {
                if (prodGcpUkOrgList.size() == 0)
                    txtUkGcpProdHeading.setVisibility(View.VISIBLE);
                prodGcpUkOrgList.add(invName);
                SharedPrefsUtils.writeString(getActivity(), "PROD_GCP_UK_LIST", new Gson().toJson(prodGcpUkOrgList));
                prodGcpUkOrgAdapter.notifyDataSetChanged();
            }
        } else if (envId.equals("Y")) {
            String list = SharedPrefsUtils.readString(getActivity(), "PROD_AWS_UAE_LIST");
            if (checkForDuplicates(list, invName)) {
                if (prodAwsUaeOrgList.isEmpty())
                    txtAwsUaeHeading.setVisibility(View.VISIBLE);
                prodAwsUaeOrgList.add(invName);
                SharedPrefsUtils.writeString(getActivity(), "PROD_AWS_UAE_LIST", new Gson().toJson(prodAwsUaeOrgList));
                prodAwsUaeOrgAdapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(getActivity(), "No Matching Environment", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns true when invName is not yet in the stored list, despite the method name. An absent
     * or unparseable string yields an empty list and so returns true. For a stored list of A and
     * B, "B" gives false and "C" gives true.
     */
    private boolean checkForDuplicates(String unique, String invName) {
        boolean notDuplicate = false;
        ArrayList<String> list = new ArrayList<>();

        if (Utils.getListFromString(unique) != null) {
            list = Utils.getListFromString(unique);
        }

        if (list != null && !list.contains(invName)) {
            notDuplicate = true;
        }
        return notDuplicate;
    }

    /**
     * Removes the name from the stored list and, only when it was there, from the in-memory list,
     * updating the heading and adapter. ArrayList.remove(Object) drops only the first match. Files
     * and per-org preferences are deleted afterwards in every case.
     */
    private void removeOrgFromList(String listName, String invName) {
        String list = SharedPrefsUtils.readString(getActivity(), listName);
        ArrayList<String> orgList = Utils.getListFromString(list);

        if (orgList.contains(invName)) {
            orgList.remove(invName);
            // The key is removed and then written again with the shorter list, so the stored value
            // is fully replaced.
            SharedPrefsUtils.removeString(getActivity(), listName);
            SharedPrefsUtils.writeString(getActivity(), listName, new Gson().toJson(orgList));

            if (listName.equals("PROD_LIST")) {
                prodOrgList.remove(invName);
                if (prodOrgList.size() == 0)
                    txtProdHeading.setVisibility(View.GONE);
                prodOrgAdapter.notifyDataSetChanged();
            } else if (listName.equals("STAG_LIST")) {
                stagOrgList.remove(invName);
                if (stagOrgList.size() == 0)
                    txtStagHeading.setVisibility(View.GONE);
                stagOrgAdapter.notifyDataSetChanged();
            } else if (listName.equals("EU_LIST")) {
                euOrgList.remove(invName);
                if (euOrgList.size() == 0)
                    txtEuHeading.setVisibility(View.GONE);
                euOrgAdapter.notifyDataSetChanged();
            } else if (listName.equals("PROD_GCP_LIST")) {
                prodGcpOrgList.remove(invName);
                if (prodGcpOrgList.size() == 0)
                    txtGcpProdHeading.setVisibility(View.GONE);
                prodGcpOrgAdapter.notifyDataSetChanged();
            } else if (listName.equals("STAG_GCP_LIST")) {
                stagGcpOrgList.remove(invName);
                if (stagGcpOrgList.size() == 0)
                    txtGcpStagHeading.setVisibility(View.GONE);
                stagGcpOrgAdapter.notifyDataSetChanged();
            } else if (listName.equals("AWS_EAST_LIST")) {
                awsEastOrgList.remove(invName);
                if (awsEastOrgList.size() == 0)
                    txtAwsEastHeading.setVisibility(View.GONE);
                awsEastOrgAdapter.notifyDataSetChanged();
            } else if (listName.equals("PROD_GCP_CANADA_LIST")) {
                prodGcpCanadaOrgList.remove(invName);
                if (prodGcpCanadaOrgList.size() == 0)
                    txtGcpProdCanadaHeading.setVisibility(View.GONE);
                prodGcpCanadaOrgAdapter.notifyDataSetChanged();
            } else if (listName.equals("PROD_AWS_GOV_LIST")) {
                prodAwsGovOrgList.remove(invName);
                if (prodAwsGovOrgList.size() == 0)
                    txtAwsGovProdHeading.setVisibility(View.GONE);
                prodAwsGovOrgAdapter.notifyDataSetChanged();
            } else if (listName.equals("STAG_AWS_GOV_LIST")) {
                stagAwsGovOrgList.remove(invName);
                if (stagAwsGovOrgList.size() == 0)
                    txtAwsGovStagHeading.setVisibility(View.GONE);
                stagAwsGovOrgAdapter.notifyDataSetChanged();
            } else if (listName.equals("PROD_AU_LIST")) {
                prodAuOrgList.remove(invName);
                if (prodAuOrgList.size() == 0)
                    txtAuProdHeading.setVisibility(View.GONE);
                prodAuOrgAdapter.notifyDataSetChanged();
            } else if (listName.equals("CANARY_US_LIST")) {
                canaryUSOrgList.remove(invName);
                if (canaryUSOrgList.size() == 0)
                    txtUsCanaryHeading.setVisibility(View.GONE);
                canaryUsOrgAdapter.notifyDataSetChanged();
            } else if (listName.equals("PROD_GCP_UK_LIST")) {
                prodGcpUkOrgList.remove(invName);
                if (prodGcpUkOrgList.size() == 0)
                    txtUkGcpProdHeading.setVisibility(View.GONE);
                prodGcpUkOrgAdapter.notifyDataSetChanged();
            } else if (listName.equals("PROD_AWS_UAE_LIST")) {
                prodAwsUaeOrgList.remove(invName);
                if (prodAwsUaeOrgList.isEmpty())
                    txtAwsUaeHeading.setVisibility(View.GONE);
                prodAwsUaeOrgAdapter.notifyDataSetChanged();
            }
        }
        // Runs even when the name was not in the stored list, because the file cleanup only needs
        // the model stored under the name.
        deleteOrgFiles(invName);
    }

    /**
     * Reads the organisation's model to find its environment and id, maps the environment code to
     * a directory name with the same table as downloadFiles, and removes the per-organisation
     * preference keys. It also resets six global toggles that are not tied to one organisation.
     * The model key is removed only at the end, because the earlier steps need it, and then the
     * directory is deleted.
     */
    private void deleteOrgFiles(String invName) {
        String envType = "";
        String currentInvitationModel = SharedPrefsUtils.readString(getActivity(), invName);
        OrgModel currentModel = gson.fromJson(currentInvitationModel, OrgModel.class);
        if (currentModel.getEnvType().equalsIgnoreCase("P")) {
            envType = "PRODUCTION";
        } else if (currentModel.getEnvType().equalsIgnoreCase("S")) {
            envType = "STAGING";
        } else if (currentModel.getEnvType().equalsIgnoreCase("E")) {
            envType = "EU";
        } else if (currentModel.getEnvType().equals("g")) {
            envType = "STAGING_GCP";
        } else if (currentModel.getEnvType().equals("G")) {
            envType = "PRODUCTION_GCP";
        } else if (currentModel.getEnvType().equals("M")) {
            envType = "AWS_EAST";
        } else if (currentModel.getEnvType().equals("C")) {
            envType = "PRODUCTION_GCP_CANADA";
        } else if (currentModel.getEnvType().equals("F")) {
            envType = "PRODUCTION_AWS_GOV";
        } else if (currentModel.getEnvType().equals("f")) {
            envType = "STAGING_AWS_GOV";
        } else if (currentModel.getEnvType().equals("A")) {
            envType = "PRODUCTION_AU";
        } else if (currentModel.getEnvType().equals("c")) {
            envType = "CANARY_US";
        } else if (currentModel.getEnvType().equals("U")) {
            envType = "PRODUCTION_GCP_UK";
        } else if (currentModel.getEnvType().equals("Y")) {
            envType = "PRODUCTION_AWS_UAE";
        }
        String dirAbsolutePath = FileUtility.getDirAbsolutePath(getActivity(), envType, currentModel.getOrgId());

        // These keys use the invitation name as suffix, matching the version keys written by
        // updateFileVersion with currentOrgName.
        SharedPrefsUtils.removeString(getActivity(), "content.json_" + invName);
        SharedPrefsUtils.removeString(getActivity(), "scheme.json_" + invName);
        SharedPrefsUtils.removeString(getActivity(), "persona.json_" + invName);
        SharedPrefsUtils.removeString(getActivity(), "named_assets_version_" + invName);
        SharedPrefsUtils.removeString(getActivity(), "discovered_asset_version_" + invName);

        // Pending requests are cleared for every organisation, not only the one being deleted.
        SharedPrefsUtils.clearPendingRequestOnOrgDeletion(getActivity());

        // These keys are removed by organisation id rather than by name.
        SharedPrefsUtils.removeString(getActivity(), currentModel.getOrgId() + "_Associate");
        SharedPrefsUtils.removeString(getActivity(), currentModel.getOrgId() + "_Customer");

        // The three toggled flags and the three enabled flags are reset to false for the whole app
        // whenever any organisation is deleted.
        SharedPrefsUtils.setMarvisToogledForAssist(getActivity(), false);
        SharedPrefsUtils.setMarvisToogledForHelp(getActivity(), false);
        SharedPrefsUtils.setMarvisToogledForPokemist(getActivity(), false);

        SharedPrefsUtils.setMarvisEnabledForAssist(getActivity(), false);
        SharedPrefsUtils.setMarvisEnabledForHelp(getActivity(), false);
        SharedPrefsUtils.setMarvisEnabledForPokemist(getActivity(), false);

        // Removed last, after envType and orgId have been read from it.
        SharedPrefsUtils.removeString(getActivity(), invName);

        FileUtility.delete(dirAbsolutePath);
    }

    /**
     * Builds a creator for the swipe-menu library that adds a single red item 800 px wide, titled
     * with DELETE in white at size 16, and returns it; initViews calls it once.
     */
    private SwipeMenuCreator initSwipeListView() {
        SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                deleteItem.setBackground(new ColorDrawable(Color.parseColor("#FF0000")));
                deleteItem.setWidth(800);
                deleteItem.setTitle(DELETE);
                deleteItem.setTitleSize(16);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        return swipeMenuCreator;
    }


    /**
     * Scanning starts only when every required permission is granted; otherwise the permissions
     * are requested and the user must tap again.
     */
    @OnClick(R.id.btn_enroll)
    public void onEnroll() {

        List<String> missingPermissions = getMissingPermissionsList();

        if (missingPermissions.size() > 0) {
            askForPermissions(missingPermissions);
        } else
            scanBarCode();

    }

    /**
     * Every tap that does not reach four schedules a reset 1000 ms later on the main looper. Taps
     * at 0, 300, 600 and 900 ms reach four before the first reset and open the dialog. Slower taps
     * are zeroed in between, and a fifth quick tap counts 5, which does not match.
     */
    @OnClick(R.id.img_logo)
    public void onLogoClicked() {

        clickCount++;
        if (clickCount == 4) {
            showWelcomeDialog();
        } else {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    clickCount = 0;
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Shows a password dialog. A match with the R.string.Bfriday resource turns debug mode on. Any
     * other entry turns it off and also clears "shouldUseDeviceHeading". Either way the dialog
     * closes, the soft keyboard is hidden and a snackbar reports the result.
     */
    private void showWelcomeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.welcome_dialog, null);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();

        TextView txtWelcome = view.findViewById(R.id.txt_welcome);
        Button btnEnter = view.findViewById(R.id.btn_enter);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        EditText edtPassword = view.findViewById(R.id.edt_Password);

        // Character.toChars gives the two-char surrogate pair needed for code points above U+FFFF,
        // which are then placed around the welcome text.
        txtWelcome.setText(new String(Character.toChars(grinUnicode)) + " " + getResources().getString(R.string.welcome) + " " + new String(Character.toChars(winkUnicode)));

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

            }
        });

        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                enteredPassword = edtPassword.getText().toString();
                String showMessage;
                if (enteredPassword.equals(getString(R.string.Bfriday))) {
                    SharedPrefsUtils.setIsDebugEnabled(getActivity(), true);
                    showMessage = getString(R.string.enabled_debug_mode);
                } else {
                    SharedPrefsUtils.setIsDebugEnabled(getActivity(), false);
                    SharedPrefsUtils.writeBoolean(getActivity(), "shouldUseDeviceHeading", false);
                    showMessage = getString(R.string.disabled_debug_mode);
                }

                alertDialog.dismiss();
                // The keyboard is hidden only when a view still has focus; the focused view's
                // window token is required by hideSoftInputFromWindow.
                View viewFocus = getActivity().getCurrentFocus();
                if (viewFocus != null) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                showMessageDialog(showMessage);
            }
        });

    }

    /**
     * LENGTH_INDEFINITE keeps the snackbar on screen until its Close action is pressed.
     */
    private void showMessageDialog(String message) {

        final Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction(R.string.close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        }).setActionTextColor(getResources().getColor(R.color.white));

        snackbar.show();
    }

    /**
     * Starts a ZXing scan limited to QR codes, using camera 0 with a beep and a saved barcode
     * image. The scan is started through the host activity, so its result comes back through the
     * activity's result path.
     */
    public void scanBarCode() {

        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt(getString(R.string.scan_qr_code));
        integrator.setCameraId(0);

        integrator.setBeepEnabled(true);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();

    }

    /**
     * IntentIntegrator.parseActivityResult returns null for requests that are not scan results,
     * and those are passed to super. A scan with content takes the SCAN_RESULT text. The last path
     * segment of an http or https address becomes the secret, and an unmatched text becomes "",
     * which enroll ignores.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() != null) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                // Because ".*" is greedy, group 1 is everything after the last slash: for an
                // address whose path ends in dir/last, it is "last". The pattern is case-sensitive
                // and needs at least one character after that slash.
                Pattern pattern = Pattern.compile("^http[s]?:\\/\\/.*\\/(.+)");
                Matcher matcher = pattern.matcher(contents);
                String scannedSecret = matcher.find() ? matcher.group(1) : "";

                enroll(scannedSecret);
            }
        } else {
            // Only non-scan results reach super, so a cancelled scan with null contents does
            // nothing.
            super.onActivityResult(requestCode, resultCode, intent);
        }


    }

    /**
     * Ignores an empty secret. Otherwise it stores the secret and starts the location manager with
     * it, and only the org-info and error callbacks act. On org info, the UI thread adds the name
     * to its section, records it, saves the model, which can start the download, and stops the
     * manager. The map and location callbacks do nothing here.
     */
    public void enroll(String invitationSecret) {

        if (!TextUtils.isEmpty(invitationSecret)) {
            this.invitationSecret = invitationSecret;
            if (getActivity() != null) {
                IndoorLocationManager.getInstance(getActivity(), invitationSecret).start(new IndoorLocationCallback() {
                    @Override
                    public void onMapUpdated(MistMap mistMap) {

                    }

                    @Override
                    public void onRelativeLocationUpdated(MistPoint mistPoint) {

                    }

                    @Override
                    public void onReceivedOrgInfo(String organizationName, String orgId) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {

                                // The first character of the secret is the environment code, read
                                // from the field stored before the manager started.
                                String orgEnv = String.valueOf(MainFragment.this.invitationSecret.charAt(0));
                                createOrgList(organizationName, orgEnv);

                                // orgName is static and records the last enrolled org. It is
                                // the fallback name in downloadFiles.
                                MainFragment.orgName = organizationName;
                                saveOrgModel(organizationName, orgId, orgEnv, MainFragment.this.invitationSecret);
                                // getInstance is called again with the same secret and the same
                                // activity to reach the manager that was started, so it can be
                                // stopped.
                                IndoorLocationManager.getInstance(getActivity(), invitationSecret).stop();
                            });
                        }
                    }

                    @Override
                    public void onError(ErrorType errorType, String errorMessage) {
                        // Only a failedToEnroll error shows a dialog; every other error type is
                        // ignored.
                        if (errorType == ErrorType.failedToEnroll) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    showEnrollmentFailedDialog();
                                });
                            }
                        }
                    }
                });
            } else {
                Log.e(TAG + " : enroll", "Calling from an empty Activity");
            }
        }
    }

    /**
     * Opens a full-screen dialog with a WebView of the policy page, with refresh and close icons.
     * It is stored in alertDialog, so onPause closes it. Width and height are set to MATCH_PARENT
     * on a copy of the window's attributes, and that copy is applied after show().
     */
    @OnClick(R.id.txt_policy)
    public void showPolicyWebView() {

        alertDialog = new AlertDialog.Builder(getActivity()).create();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.browser_alert_item, null);

        TextView txtUrl = view.findViewById(R.id.txt_url);
        ImageView imgRefresh = view.findViewById(R.id.img_refresh);
        ImageView imgCancel = view.findViewById(R.id.img_cancel);
        WebView webView = view.findViewById(R.id.webView);

        String url = "https://www.vendor.example/us/en/privacy-policy/";
        txtUrl.setText(url);
        // The URL text and the page both come from the same local string, so refresh reloads
        // exactly what is shown.
        loadWebView(webView, url);

        alertDialog.setView(view);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alertDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        alertDialog.show();
        alertDialog.getWindow().setAttributes(lp);

        imgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        imgRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loadWebView(webView, url);
            }
        });

    }

    /**
     * Loads the page and installs a client that loads every followed link in the same WebView and
     * returns true, so navigation stays inside the dialog. Each call installs a new client,
     * replacing the previous one.
     */
    private void loadWebView(WebView webView, String url) {
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    /**
     * Closes whichever dialog alertDialog holds, either the no-internet dialog or the policy
     * dialog, when the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Unregisters the receiver registered in setUpNetworkConnectivityChange and closes the last
     * downloader's progress dialog before the fragment is destroyed; super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {
        if (getActivity() != null && networkChangeReceiver != null) {
            getActivity().unregisterReceiver(networkChangeReceiver);
        }

        if (fileDownloader != null) {
            fileDownloader.dismissProgressDialog();
        }
        super.onDestroy();
    }

    /**
     * Contract callback that re-enables the enroll button.
     */
    @Override
    public void onSuccess() {
        btnEnroll.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the screen returns, the API session is logged out, the presenter is told, and
        // the help-flow Firebase listeners and manager are torn down before any new organisation
        // is loaded.
        MSTAPICalls.logout();
        mainPresenter.onResume();

        UHFirebaseManager.getInstance(getContext()).destroyListeners();
        UHFirebaseManager.destroy();
        reEnablingListClickListeners();
        // A saved notification secret triggers the check, with or without the launch flag. The
        // flag is then set so that loadOrg routes to the org or help screen.
        if (!TextUtils.isEmpty(SharedPrefsUtils.getOrgSecretFromNotification(getActivity()))) {
            // charAt(0) expects a non-empty secret, which the condition above ensures.
            String orgEnvironmentType = String.valueOf(SharedPrefsUtils.getOrgSecretFromNotification(getActivity()).charAt(0));
            // The check reads the stored lists, so it finds organisations even before the
            // in-memory lists change.
            boolean isEnrolled = checkIfOrgIsEnrolled(SharedPrefsUtils.getOrgNameFromNotification(getActivity()), orgEnvironmentType.charAt(0));
            if (isEnrolled) {
                openedByNotification = true;
                downloadAppropriateFiles();
            }
        }
        // Runs last so that any heading made visible for a list that parsed as empty is hidden
        // again.
        hideOrgHeadings();
    }

    /**
     * Only hides headings; headings are made visible by initViews and createOrgList.
     */
    private void hideOrgHeadings() {
        if (prodOrgList.size() == 0) {
            txtProdHeading.setVisibility(View.GONE);
        }
        if (stagOrgList.size() == 0) {
            txtStagHeading.setVisibility(View.GONE);
        }
        if (euOrgList.size() == 0) {
            txtEuHeading.setVisibility(View.GONE);
        }
        if (prodGcpOrgList.size() == 0) {
            txtGcpProdHeading.setVisibility(View.GONE);
        }
        if (stagGcpOrgList.size() == 0) {
            txtGcpStagHeading.setVisibility(View.GONE);
        }
        if (awsEastOrgList.size() == 0) {
            txtAwsEastHeading.setVisibility(View.GONE);
        }
        if (prodGcpCanadaOrgList.size() == 0) {
            txtGcpProdCanadaHeading.setVisibility(View.GONE);
        }
        if (prodAwsGovOrgList.size() == 0) {
            txtAwsGovProdHeading.setVisibility(View.GONE);
        }
        if (stagAwsGovOrgList.size() == 0) {
            txtAwsGovStagHeading.setVisibility(View.GONE);
        }
        if (prodAuOrgList.size() == 0) {
            txtAuProdHeading.setVisibility(View.GONE);
        }
        if (canaryUSOrgList.size() == 0) {
            txtUsCanaryHeading.setVisibility(View.GONE);
        }
        if (prodGcpUkOrgList.size() == 0) {
            txtUkGcpProdHeading.setVisibility(View.GONE);
        }
        if (prodAwsUaeOrgList.isEmpty()) {
            txtAwsUaeHeading.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the invitation secret and name from the notification preferences when the arguments
     * left them empty. It then checks that the stored config for the secret followed by the name
     * exists and that its name is in the section chosen by the secret's first character, and only
     * then starts the download. Unknown codes and unenrolled names start nothing.
     */
    private void downloadAppropriateFiles() {
        orgInvitationSecret = TextUtils.isEmpty(orgInvitationSecret) ?
                SharedPrefsUtils.getOrgSecretFromNotification(getActivity())
                : orgInvitationSecret;
        orgInvitationName = TextUtils.isEmpty(orgInvitationName) ?
                SharedPrefsUtils.getOrgNameFromNotification(getActivity())
                : orgInvitationName;

        if (openedByNotification && !(TextUtils.isEmpty(orgInvitationSecret))
                && !(TextUtils.isEmpty(orgInvitationName))) {

            // charAt(0) is safe here because the secret was checked for emptiness just above.
            String orgEnvironmentType = String.valueOf(orgInvitationSecret.charAt(0));
            // Same key that saveOrgModel wrote: the secret immediately followed by the name.
            OrgModel model = SharedPrefsUtils.readConfig(getActivity(), orgInvitationSecret + orgInvitationName);

            switch (orgEnvironmentType) {

                case "P":
                    if (model != null && !(TextUtils.isEmpty(model.getInvitationName())) &&
                            prodOrgList.contains(model.getInvitationName())) {
                        // With a null list, downloadFiles never indexes it, so -1 is only a
                        // placeholder, and the name comes from orgInvitationName, which is
                        // non-empty at this point.
                        downloadFiles(-1, null);
                    }
                    break;

                case "S":
                    if (model != null && !(TextUtils.isEmpty(model.getInvitationName())) &&
                            stagOrgList.contains(model.getInvitationName())) {
                        downloadFiles(-1, null);
                    }
                    break;

                case "E":
                    if (model != null && !(TextUtils.isEmpty(model.getInvitationName())) &&
                            euOrgList.contains(model.getInvitationName())) {
                        downloadFiles(-1, null);
                    }
                    break;

                case "g":
                    if (model != null && !(TextUtils.isEmpty(model.getInvitationName())) &&
                            stagGcpOrgList.contains(model.getInvitationName())) {
                        downloadFiles(-1, null);
                    }
                    break;

                case "G":
                    if (model != null && !(TextUtils.isEmpty(model.getInvitationName())) &&
                            prodGcpOrgList.contains(model.getInvitationName())) {
                        downloadFiles(-1, null);
                    }
                    break;

                case "M":
                    if (model != null && !(TextUtils.isEmpty(model.getInvitationName())) &&
                            awsEastOrgList.contains(model.getInvitationName())) {
                        downloadFiles(-1, null);
                    }
                    break;

                case "C":
                    if (model != null && !(TextUtils.isEmpty(model.getInvitationName())) &&
                            prodGcpCanadaOrgList.contains(model.getInvitationName())) {
                        downloadFiles(-1, null);
                    }
                    break;

                case "F":
                    if (model != null && !(TextUtils.isEmpty(model.getInvitationName())) &&
                            prodAwsGovOrgList.contains(model.getInvitationName())) {
                        downloadFiles(-1, null);
                    }
                    break;

                case "f":
                    if (model != null && !(TextUtils.isEmpty(model.getInvitationName())) &&
                            stagAwsGovOrgList.contains(model.getInvitationName())) {
                        downloadFiles(-1, null);
                    }
                    break;

                case "A":
                    if (model != null && !(TextUtils.isEmpty(model.getInvitationName())) &&
                            prodAuOrgList.contains(model.getInvitationName())) {
                        downloadFiles(-1, null);
                    }
                    break;

                case "c":
                    if (model != null && !(TextUtils.isEmpty(model.getInvitationName())) &&
                            canaryUSOrgList.contains(model.getInvitationName())) {
                        downloadFiles(-1, null);
                    }
                    break;

                case "U":
                    if (model != null && !(TextUtils.isEmpty(model.getInvitationName())) &&
                            prodGcpUkOrgList.contains(model.getInvitationName())) {
                        downloadFiles(-1, null);
                    }
                    break;

                case "Y":
                    if (model != null && !(TextUtils.isEmpty(model.getInvitationName())) &&
                            prodAwsUaeOrgList.contains(model.getInvitationName())) {
                        downloadFiles(-1, null);
                    }
                    break;
            }
        }
    }

    /**
     * Clears both notification values so that onResume does not start the notification path again.
     */
    private void clearSavedSharedPrefFromNotification() {
        SharedPrefsUtils.setOrgSecretFromNotification(getActivity(), null);
        SharedPrefsUtils.setOrgNameFromNotification(getActivity(), null);
    }

    /**
     * Returns true when the name is in the stored list of the section chosen by the code. Matching
     * is exact, so only uppercase P, S and E select those sections here. An absent or unparseable
     * list, a missing name or an unknown code gives false.
     */
    private boolean checkIfOrgIsEnrolled(String invitationName, char orgEnvironmentType) {

        ArrayList<String> orgListFromString;

        switch (orgEnvironmentType) {

            case 'P':
                String list1 = SharedPrefsUtils.readString(getActivity(), "PROD_LIST");
                orgListFromString = Utils.getListFromString(list1);
                if (orgListFromString != null) {
                    if (orgListFromString.contains(invitationName)) {
                        return true;
                    }
                }
                break;

            case 'S':
                String list2 = SharedPrefsUtils.readString(getActivity(), "STAG_LIST");
                orgListFromString = Utils.getListFromString(list2);
                if (orgListFromString != null) {
                    if (orgListFromString.contains(invitationName)) {
                        return true;
                    }
                }
                break;

            case 'E':
                String list3 = SharedPrefsUtils.readString(getActivity(), "EU_LIST");
                orgListFromString = Utils.getListFromString(list3);
                if (orgListFromString != null) {
                    if (orgListFromString.contains(invitationName)) {
                        return true;
                    }
                }
                break;

            case 'g':
                String list4 = SharedPrefsUtils.readString(getActivity(), "STAG_GCP_LIST");
                orgListFromString = Utils.getListFromString(list4);
                if (orgListFromString != null) {
                    if (orgListFromString.contains(invitationName)) {
                        return true;
                    }
                }
                break;

            case 'G':
                String list5 = SharedPrefsUtils.readString(getActivity(), "PROD_GCP_LIST");
                orgListFromString = Utils.getListFromString(list5);
                if (orgListFromString != null) {
                    if (orgListFromString.contains(invitationName)) {
                        return true;
                    }
                }
                break;

            case 'M':
                String list6 = SharedPrefsUtils.readString(getActivity(), "AWS_EAST_LIST");
                orgListFromString = Utils.getListFromString(list6);
                if (orgListFromString != null) {
                    if (orgListFromString.contains(invitationName)) {
                        return true;
                    }
                }
                break;

            case 'C':
                String list7 = SharedPrefsUtils.readString(getActivity(), "PROD_GCP_CANADA_LIST");
                orgListFromString = Utils.getListFromString(list7);
                if (orgListFromString != null) {
                    if (orgListFromString.contains(invitationName)) {
                        return true;
                    }
                }
                break;

            case 'F':
                String list8 = SharedPrefsUtils.readString(getActivity(), "PROD_AWS_GOV_LIST");
                orgListFromString = Utils.getListFromString(list8);
                if (orgListFromString != null) {
                    if (orgListFromString.contains(invitationName)) {
                        return true;
                    }
                }
                break;

            case 'f':
                String list9 = SharedPrefsUtils.readString(getActivity(), "STAG_AWS_GOV_LIST");
                orgListFromString = Utils.getListFromString(list9);
                if (orgListFromString != null) {
                    if (orgListFromString.contains(invitationName)) {
                        return true;
                    }
                }
                break;

            case 'A':
                String list10 = SharedPrefsUtils.readString(getActivity(), "PROD_AU_LIST");
                orgListFromString = Utils.getListFromString(list10);
                if (orgListFromString != null) {
                    if (orgListFromString.contains(invitationName)) {
                        return true;
                    }
                }
                break;

            case 'c':
                String list11 = SharedPrefsUtils.readString(getActivity(), "CANARY_US_LIST");
                orgListFromString = Utils.getListFromString(list11);
                if (orgListFromString != null) {
                    if (orgListFromString.contains(invitationName)) {
                        return true;
                    }
                }
                break;

            case 'U':
                String list12 = SharedPrefsUtils.readString(getActivity(), "PROD_GCP_UK_LIST");
                orgListFromString = Utils.getListFromString(list12);
                if (orgListFromString != null) {
                    if (orgListFromString.contains(invitationName)) {
                        return true;
                    }
                }
                break;

            case 'Y':
                String list13 = SharedPrefsUtils.readString(getActivity(), "PROD_AWS_UAE_LIST");
                orgListFromString = Utils.getListFromString(list13);
                if (orgListFromString != null) {
                    if (orgListFromString.contains(invitationName)) {
                        return true;
                    }
                }
                break;

            default:
                return false;
        }
        return false;
    }

    /**
     * Counterpart of the setEnabled(false) calls made on list clicks; it runs on every onResume,
     * after returning from the launched screen.
     */
    private void reEnablingListClickListeners() {
        listStag.setEnabled(true);
        listEU.setEnabled(true);
        listProd.setEnabled(true);
        listGcpStag.setEnabled(true);
        listGcpProd.setEnabled(true);
        listAwsEast.setEnabled(true);
        listGcpProdCanada.setEnabled(true);
        listAwsGovProd.setEnabled(true);
        listAwsGovStag.setEnabled(true);
        listAuProd.setEnabled(true);
        listCanaryUS.setEnabled(true);
        listUKGcpProd.setEnabled(true);
        listAwsUaeProd.setEnabled(true);
    }

    // Permission Handling

    private boolean hasPermission(Context context, @NonNull String permissionName) {
        // Single-permission check, used for the location rules and the launcher callback.
        return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Takes Object elements because the arrays are built with Stream.toArray, and uses toString on
     * each one. The result holds only the denied permissions, in input order; for CAMERA granted
     * and ACCESS_FINE_LOCATION denied it holds just the location permission.
     */
    private String[] listOfMissingPermissions(Context context, @NonNull Object[] permissions) {
        List<String> missingPermissions = new ArrayList<>();

        for (Object permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission.toString()) != PackageManager.PERMISSION_GRANTED)
                missingPermissions.add(permission.toString());
        }
        String[] list = new String[missingPermissions.size()];
        return missingPermissions.toArray(list);
    }

    /**
     * Shared with the launcher callback, which resets both on every result.
     */
    int missingPermissionsCount = 0;
    ArrayList<String> permissionsList;

    /**
     * Explains the missing permissions and opens the app's system settings page on OK. The dialog
     * is built and shown only while permissionAlertDialog is null, and the field is not reset
     * afterwards, so it appears at most once per fragment instance.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Permission required")
                .setMessage("Some permissions are missing, Please allow all the permissions to use this app without any problems.")
                .setPositiveButton("Ok", (dialog, which) -> {
                    dialog.dismiss();
                    // Settings.ACTION_APPLICATION_DETAILS_SETTINGS needs a "package:" URI naming
                    // this app, which Uri.fromParts builds.
                    Intent settingsActivity = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    settingsActivity.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                    startActivity(settingsActivity);
                });

        if (permissionAlertDialog == null) {
            permissionAlertDialog = builder.create();
            if (!permissionAlertDialog.isShowing()) {
                permissionAlertDialog.show();
            }
        }
    }

    /**
     * Copies the names into an array and launches the system request when there are any. With an
     * empty list, it asks for background location on Android Q and later when fine location is
     * already granted, and otherwise shows the settings dialog.
     */
    private void askForPermissions(List<String> permissions) {

        int listSize = permissions.size();
        String[] tempPermissions = new String[listSize];
        for (int temp = 0; temp < listSize; temp++) {
            tempPermissions[temp] = permissions.get(temp);
        }

        if (listSize > 0)
            permissionsLauncher.launch(tempPermissions);
        else {
            if (hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    permissionsLauncher.launch(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION});
            } else {
                showPermissionDialog();
            }
        }
    }


    /**
     * From API 33 image access uses READ_MEDIA_IMAGES instead of WRITE_EXTERNAL_STORAGE; the
     * Bluetooth sets switch at API 31 from BLUETOOTH and BLUETOOTH_ADMIN to BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT.
     */
    private static final String[] permissions_33 = new String[]
            {
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CALL_PHONE,
            };

    private static final String[] permissions = new String[]
            {
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CALL_PHONE,
            };
    private static final String[] bluetoothPermissionsBelow31 = new String[]
            {
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
            };
    private static final String[] bluetoothPermissionsAboveAndEqual31 = new String[]
            {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };

    /**
     * Held so that showPermissionDialog builds the dialog only once.
     */
    AlertDialog permissionAlertDialog;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. On each result, a permission whose rationale should be shown is
     * asked again. A denied one without a rationale is counted. When any are counted and fine
     * location is granted but background location is not, the callback returns after asking for
     * background location on Q and later; otherwise it opens the settings dialog.
     */
    ActivityResultLauncher<String[]> permissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
        @Override
        public void onActivityResult(Map<String, Boolean> result) {
            Object[] permissionsArray = result.keySet().toArray();
            permissionsList = new ArrayList<>();

            missingPermissionsCount = 0;
            for (Object permissionName : permissionsArray) {
                if (shouldShowRequestPermissionRationale(permissionName.toString()))
                    permissionsList.add(permissionName.toString());
                else if (!hasPermission(getActivity(), permissionName.toString()))
                    missingPermissionsCount++;
            }

            if (permissionsList.size() > 0)
                askForPermissions(permissionsList);
            else {
                if (missingPermissionsCount > 0) {
                    if (hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (hasPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == false) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                permissionsLauncher.launch(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION});
                            // The return is reached on every version once fine location is granted
                            // and background is not, so below Android Q no dialog is shown from
                            // this branch.
                            return;
                        }
                    }
                    showPermissionDialog();
                }
            }
        }
    });

    /**
     * Chooses the foreground set by API level (33 and above, 31 to 32, or lower) together with the
     * matching Bluetooth set, and keeps the denied ones. On Android Q and later, background
     * location is appended only once fine location is granted, because it is requested after the
     * foreground one. The lambda's permissions parameter is each inner array, not the static
     * field.
     */
    private List<String> getMissingPermissionsList() {
        ArrayList<String> missingPermissions;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            Object[] requiredPermissions = Stream.of(permissions_33, bluetoothPermissionsAboveAndEqual31).flatMap(permissions -> Stream.of(permissions)).toArray();
            missingPermissions = new ArrayList<>(Arrays.asList(listOfMissingPermissions(getActivity(), requiredPermissions)));
        }

        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            Object[] requiredPermissions = Stream.of(permissions,bluetoothPermissionsAboveAndEqual31).flatMap(permissions -> Stream.of(permissions)).toArray();
            missingPermissions = new ArrayList<>(Arrays.asList(listOfMissingPermissions(getActivity(), requiredPermissions)));
        }
        else {
            Object[] requiredPermissions = Stream.of(permissions,bluetoothPermissionsBelow31).flatMap(permissions -> Stream.of(permissions)).toArray();
            missingPermissions = new ArrayList<>(Arrays.asList(listOfMissingPermissions(getActivity(), requiredPermissions)));
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                && hasPermission(getActivity(),Manifest.permission.ACCESS_BACKGROUND_LOCATION) == false)
        {
            // For example, on API 34 with everything granted except background location, the
            // result is just ACCESS_BACKGROUND_LOCATION, and askForPermissions launches it on its
            // own.
            missingPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return missingPermissions;
    }


}
