/*
 * Hosts the organisation screen: a toolbar, a left navigation drawer, a right settings drawer and
 * one content frame that shows the home, inventory or wayfinding fragment, never two of them at
 * once. Configuration objects arrive as intent extras in onCreate, are kept in fields and are
 * passed to each fragment it builds, so readIntentExtras must run before any fragment is loaded.
 * Menu keys from the navigation fragment reach navItemClick, which swaps the content and gates
 * inventory and wayfinding behind location permission; a denied or pending request resumes in
 * onRequestPermissionsResult. Fragments and the activity also talk through EventBus, which this
 * activity only listens to between onStart and onStop.
 */
package com.dranotia.mistexperience.organisation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.firebase.FirebaseManager;
import com.dranotia.mistexperience.model.InventoryData;
import com.dranotia.mistexperience.model.contentjson.ContentJson;
import com.dranotia.mistexperience.model.contentjson.MarvisLocationKeys;
import com.dranotia.mistexperience.model.personajson.PersonaJson;
import com.dranotia.mistexperience.model.schemejson.SchemeJson;
import com.dranotia.mistexperience.organisation.fragments.associateinventory.AssociateInventoryFragment;
import com.dranotia.mistexperience.organisation.fragments.associateinventory.BinsAdapter;
import com.dranotia.mistexperience.organisation.fragments.associateinventory.EditStorageBaseFragment;
import com.dranotia.mistexperience.organisation.fragments.home.HomeFragment;
import com.dranotia.mistexperience.organisation.fragments.navigation.NavigationFragment;
import com.dranotia.mistexperience.organisation.fragments.profile.ProfileFragment;
import com.dranotia.mistexperience.organisation.fragments.profile.adapter.ProfilePagerAdapter;
import com.dranotia.mistexperience.organisation.fragments.profile.model.Profile;
import com.dranotia.mistexperience.organisation.fragments.settings.SettingsFragment;
import com.dranotia.mistexperience.organisation.fragments.wayfinding.WayFindingFragment;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.dranotia.mistexperience.util.Utils;
import com.dranotia.mstwayfindingkit.listeners.ZentarioMenuControllerListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrganisationActivity extends AppCompatActivity implements SettingsFragment.AssociateEnabled,
        ProfilePagerAdapter.OnProfileUpdated,
        SettingsFragment.NotificationsToggled, ZentarioMenuControllerListener {


    private static final String TAG = "OrganisationActivity";
    /**
     * Fallback toolbar title, used whenever the stored organisation name is the empty string.
     */
    private String invitationName = "";

    /**
     * Two distinct request codes let onRequestPermissionsResult tell which screen asked for
     * location and which fragment to load once it is granted.
     */
    private static final int PERMISSION_REQUEST_LOCATION_FOR_ASSOCIATE_INVENTORY = 0x61;
    private static final int PERMISSION_REQUEST_LOCATION_FOR_WAYFINDING = 0x62;

    @BindView(R.id.drawer_layout)
    DrawerLayout drawer;
    @BindView(R.id.nav_view_left)
    NavigationView navMenuView;
    @BindView(R.id.nav_view_right)
    NavigationView navSettingsView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.img_menu)
    ImageView imgMenu;
    @BindView(R.id.txt_toolbar)
    TextView txtToolBar;
    @BindView(R.id.nav_screen)
    FrameLayout navScreen;
    @BindView(R.id.img_settings)
    ImageView imgSettings;
    @BindView(R.id.toggle_list_map)
    TextView txtToggleListMap;
    Gson gson;
    FirebaseManager firebaseManager;
    /**
     * True while the inventory map is shown; the toggle button then reads "list", naming the view
     * a tap would switch to.
     */
    private boolean isMapViewVisible = true;
    private boolean isMarvisMissing, isEnabledInMistHelp;
    private ContentJson contentJson;
    private SchemeJson schemeJson;
    private String orgInvitationSecret, orgInvitationName;
    /**
     * Last wayfinding or help menu key picked; kept in a field so the permission callback can load
     * the matching screen later.
     */
    private String wayFindingKey;
    private PersonaJson personaJson;
    private MarvisLocationKeys enableWithLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind, because binding looks up every @BindView
        // id in the inflated views.
        setContentView(R.layout.activity_organisation);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(actionBarDrawerToggle);
        // The default hamburger indicator is hidden; the drawers open from the custom imgMenu and
        // imgSettings clicks instead.
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        invitationName = SharedPrefsUtils.getInvitationName(OrganisationActivity.this);
        txtToolBar.setText(SharedPrefsUtils.getOrgName(this).equals("") ?
                invitationName: SharedPrefsUtils.getOrgName(this));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Order matters here: extras and scheme colours are read first because the fragments below
        // receive contentJson and the Marvis flag at creation, and gson must exist before
        // initFirebase parses the stored profile.
        readIntentExtras();
        loadHomeFragment();
        loadSettingsFragment();
        loadNavigationFragment();
        gson = new Gson();
        initFirebase();
        SharedPrefsUtils.setIsUberHelpFlow(OrganisationActivity.this, false);
    }

    private void initFirebase() {
        // The profile is stored as JSON text; fromJson yields null when nothing is stored, which
        // the check below treats like an unnamed profile.
        String data = SharedPrefsUtils.getProfile(this);
        Profile profile = gson.fromJson(data, Profile.class);
        if (profile == null || TextUtils.isEmpty(profile.getName())) {
            String deviceName = Utils.getDeviceName(this);
            // First run, or a profile without a name: the device name becomes the profile name, is
            // saved locally and is pushed under the "name" key, so the backend always gets a name.
            SharedPrefsUtils.saveProfile(this, gson.toJson(new Profile(deviceName)));
            FirebaseManager.getInstance(this).updateDataToFirebase("name", deviceName);
        } else {
            FirebaseManager.getInstance(this).updateDataToFirebase("name", profile.getName());
        }
        firebaseManager = FirebaseManager.getInstance(this);
        // The customer flag sent to Firebase is the inverse of the stored associate flag.
        firebaseManager.updateIsCustomerKey(!SharedPrefsUtils.isAssociate(this));
        SharedPrefsUtils.setIsAppAlive(OrganisationActivity.this, true);
    }

    private void readIntentExtras() {
        orgInvitationSecret = getIntent().getStringExtra("invitation_secret");
        orgInvitationName = getIntent().getStringExtra("invitation_name");
        // The invitation secret and name are stored as the SDK token pair even when the extras are
        // absent, in which case nulls are passed on.
        SharedPrefsUtils.saveSdkToken(OrganisationActivity.this, orgInvitationSecret);
        SharedPrefsUtils.saveSdkTokenName(OrganisationActivity.this, orgInvitationName);
        contentJson = (ContentJson) getIntent().getSerializableExtra("content_json");
        schemeJson = (SchemeJson) getIntent().getSerializableExtra("scheme_json");
        personaJson = (PersonaJson) getIntent().getSerializableExtra("persona_json");

        // Scheme and content versions are recorded and colours applied only when both objects
        // arrived; with either missing, the toolbar keeps its layout colours.
        if (schemeJson != null && contentJson != null) {
            SharedPrefsUtils.writeString(this, "content_file", contentJson.getVersion());
            SharedPrefsUtils.writeString(this, "scheme_file", schemeJson.getVersion());
            readSchemeFile();
            setSchemeColors();
        }
        boolean isMarvisPresent = contentJson != null;
        this.isMarvisMissing = isMarvisPresent;
        this.isMarvisMissing = true;
    }

    private void readSchemeFile() {
        if (schemeJson != null) {
            schemeJson.getScheme();
            schemeJson.getVersion();
            schemeJson.getScheme().setPrimary_color(schemeJson
                    .getScheme().getPrimary_color());
            schemeJson.getScheme().setSecondary_color(schemeJson
                    .getScheme().getSecondary_color());
            schemeJson.getScheme().setFont_primary_color(schemeJson
                    .getScheme().getFont_primary_color());
            schemeJson.getScheme().setFont_secondary_color(schemeJson
                    .getScheme().getFont_secondary_color());
        }
    }

    /**
     * Each scheme value goes through Color.parseColor, which throws IllegalArgumentException for a
     * string it cannot read, such as "#12"; the catch logs it, and any colours after the failing
     * one stay unset.
     */
    private void setSchemeColors() {
        try {
            toolbar.setBackgroundColor(Color.parseColor(schemeJson
                    .getScheme().getSecondary_color()));
            txtToolBar.setTextColor(Color.parseColor(schemeJson
                    .getScheme().getFont_secondary_color()));
            navMenuView.setBackgroundColor(Color.parseColor(schemeJson
                    .getScheme().getPrimary_color()));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first, the left one before the right one, and only finishes
        // the screen once both are closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END);
        } else if (getSupportFragmentManager()
                .findFragmentByTag(AssociateInventoryFragment.TAG) == null) {
            super.onBackPressed();
        }
    }


    @OnClick(R.id.img_settings)
    public void onSettingsClicked() {
        // MacEventMessage is posted before the drawer opens, so settings listeners can refresh
        // their data as it appears.
        EventBus.getDefault().post(new MacEventMessage());
        drawer.openDrawer(GravityCompat.END);
    }

    @OnClick(R.id.toggle_list_map)
    public void onToggleListMapClicked() {
        AssociateInventoryFragment fragment =
                (AssociateInventoryFragment) getSupportFragmentManager()
                        .findFragmentByTag(AssociateInventoryFragment.TAG);

        // Switching is only allowed once the inventory fragment reports its map as added;
        // otherwise a snackbar asks the user to wait.
        if (fragment != null && fragment.isMapAdded()) {
            // Flips the flag and relabels the button with the opposite view; for example, starting
            // from true, a tap sets the label to the map string, stores false and posts an event
            // carrying false.
            if (isMapViewVisible) {
                txtToggleListMap.setText(getString(R.string.map));
                isMapViewVisible = false;
            } else {
                txtToggleListMap.setText(getString(R.string.list));
                isMapViewVisible = true;
            }
            EventBus.getDefault().post(new ToggleListMapEvent(isMapViewVisible));
        } else {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                    getResources().getString(R.string.please_wait_for_map), Snackbar.LENGTH_LONG);
            // The snackbar action only dismisses it; nothing is retried.
            snackbar.setAction(R.string.close, v -> snackbar.dismiss());
            snackbar.setActionTextColor(getResources().getColor(R.color.white))
                    .show();
        }
    }


    /**
     * A map icon tap inside the bins list goes through the same path as the toolbar toggle,
     * including its map-ready check.
     */
    @Subscribe
    public void mapIconCLickedReceived(BinsAdapter.MapIconClicked mapIconClicked) {
        onToggleListMapClicked();
    }

    @OnClick(R.id.img_menu)
    public void onMenuClicked() {
        drawer.openDrawer(GravityCompat.START);
    }

    public ContentJson getContentJson() {
        return contentJson;
    }

    public SchemeJson getSchemeJson() {
        return schemeJson;
    }

    public String getOrgInvitationSecret() {
        return orgInvitationSecret;
    }

    public String getOrgInvitationName() {
        return orgInvitationName;
    }

    public PersonaJson getPersonaJson() {
        return personaJson;
    }

    private void loadSettingsFragment() {
        // Looking up by tag first avoids stacking a second settings fragment when this runs again,
        // for example from the settings menu item.
        if (getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG) == null) {
            getSupportFragmentManager()
                    .beginTransaction().replace(R.id.settings_screen,
                    SettingsFragment.newInstance(isMarvisMissing, isEnabledInMistHelp), SettingsFragment.TAG)
                    .commit();
        }
    }

    private void loadNavigationFragment() {
        if (getSupportFragmentManager().findFragmentByTag(NavigationFragment.TAG) == null) {
            getSupportFragmentManager()
                    .beginTransaction().replace(R.id.nav_screen,
                    NavigationFragment.newInstance(), NavigationFragment.TAG)
                    .commit();
        }
    }

    /**
     * Receives a menu key string from the navigation drawer; unknown keys fall through to default,
     * and every key, known or not, closes the left drawer at the end.
     */
    public void navItemClick(String menuName) {
        switch (menuName) {
            case "HomeViewController":
                hideListMapOption();
                loadHomeFragment();
                // Same title rule as onCreate: the organisation name when set, else the invitation
                // name.
                txtToolBar.setText(SharedPrefsUtils.getOrgName(this).equals("") ?
                        invitationName: SharedPrefsUtils.getOrgName(this));
                break;
            case "ProfileSelectionViewController":
                ProfileFragment profileFragment = ProfileFragment.newInstance();
                // The profile chooser cannot be dismissed by tapping outside or by back, so the
                // user must pick inside it.
                profileFragment.setCancelable(false);
                profileFragment.show(getSupportFragmentManager(), ProfileFragment.TAG);
                break;
            case "AssociateInventory":
                // The list or map toggle is shown before the permission check, so it stays visible
                // even while the request is pending.
                showListMapOption();
                if (isLocationPermissionGranted(PERMISSION_REQUEST_LOCATION_FOR_ASSOCIATE_INVENTORY)) {
                    loadAssociateInventoryFragment();
                    // When permission is missing, the fragment and title are set later in
                    // onRequestPermissionsResult instead.
                    txtToolBar.setText(R.string.inventory);
                    txtToggleListMap.setText(getString(R.string.list));
                }
                break;
            case "SettingsViewController":
                EventBus.getDefault().post(new MacEventMessage());
                loadSettingsFragment();
                drawer.openDrawer(GravityCompat.END);
                break;
            case "WayfindingMist":
            case "WayfindingMicello":
            case "WayfindingZentario":
            case "RequestForHelpMist":
            case "RequestForHelpMicello":
            case "RequestForHelpZentario":
                hideListMapOption();
                // All six wayfinding and help keys share one fragment type; the key tells it which
                // screen to build and is compared in loadWayFindingFragment.
                wayFindingKey = menuName;
                // Wayfinding loads only when fine location is granted. Otherwise it is loaded
                // from onRequestPermissionsResult.
                if (isLocationPermissionGranted(PERMISSION_REQUEST_LOCATION_FOR_WAYFINDING)) {
                    loadWayFindingFragment();
                    txtToolBar.setText("");
                    txtToolBar.setText(SharedPrefsUtils.getMapName(this));
                }
                // Runs whether or not fine location was just granted, so on Android Q and later
                // without background access a second dialog can open beside the permission
                // request.
                if (!isBackgroundLocationPermissionGranted()){
                    showLimitedFunctionalityDialog("App wakeup functionality requires location permission. Please choose " +
                            "'Allow all the time' for this application in device settings." + " Settings -> Privacy -> Permission manager -> Location -> " +
                            " Experience -> Select 'Allow all the time'");
                }
                break;
            default:
                break;
        }
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Only fine location is checked; when it is missing, this also starts the rationale or request
     * flow, whose answer comes back under requestCode.
     */
    public boolean isLocationPermissionGranted(int requestCode) {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "Permission is granted");
            return true;
        } else {
            Log.v(TAG, "Permission is revoked");
            showLocationPermissionDialog(requestCode);
            return false;
        }
    }

    private boolean isBackgroundLocationPermissionGranted() {
        // Below Android Q there is no separate background permission, so the check returns true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows a rationale dialog when needed, otherwise requests the location permissions directly.
     */
    private void showLocationPermissionDialog(int requestCode) {
        boolean shouldProvideRationale;
        String[] locationAccessPermissionStrings;
        // From Android Q on, background location is requested together with fine location, so the
        // result array holds two entries instead of one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            shouldProvideRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                    || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            locationAccessPermissionStrings = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        } else {
            shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            locationAccessPermissionStrings = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION};
        }
        if (shouldProvideRationale) {
            // Up to and including Q, the rationale dialog re-issues the permission request when it
            // is dismissed.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Location is required for Mist Experience");
                builder.setMessage("App wakeup functionality requires location permission. Please choose " +
                        "'Allow all the time' for this application in device settings." + " Settings -> Privacy -> Permission manager -> Location -> " +
                        " Experience -> Select 'Allow all the time'");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(locationAccessPermissionStrings,
                                requestCode);
                    }
                });
                builder.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Location is required for Mist Experience");
                builder.setMessage("App wakeup functionality requires location permission. Please choose " +
                        "'Allow all the time' for this application in device settings." + " Settings -> Privacy -> Permission manager -> Location -> " +
                        " Experience -> Select 'Allow all the time'");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.cancel();
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                });
                builder.show();
            }
        } else {
            // No rationale needed, which includes the first request, so the system prompt is shown
            // directly.
            ActivityCompat.requestPermissions(this, locationAccessPermissionStrings, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean foregroundLocationGranted;
        boolean whileUsingLocation;

        // Unknown request codes fall through the switch and do nothing beyond the superclass call.
        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION_FOR_WAYFINDING : {
                foregroundLocationGranted = false;
                whileUsingLocation = false;
                // Two results come from the Q-and-later request (fine, then background), one from
                // the older fine-only request; an empty array, as after an interrupted request,
                // leaves both flags false and ends in the denied dialog.
                if (grantResults.length == 2) {
                    foregroundLocationGranted =
                            (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                                    && (grantResults[1] == PackageManager.PERMISSION_GRANTED);
                    // Fine granted but background denied, for example results [GRANTED, DENIED],
                    // counts as while-using access.
                    whileUsingLocation = (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                            && (grantResults[1] == PackageManager.PERMISSION_DENIED);
                } else if (grantResults.length == 1) {
                    foregroundLocationGranted =
                            (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                }
                // Even with permission, the fragment loads only when device location services are
                // on; otherwise the user is offered the system location settings.
                if (foregroundLocationGranted) {
                    if (Utils.isLocationServiceEnabled(this)) {
                        loadWayFindingFragment();
                    } else {
                        showLocationSettingsDialog();
                    }
                } else if (whileUsingLocation) {
                    Log.d(TAG, "Location permission only while using.");
                    if (Utils.isLocationServiceEnabled(getBaseContext())){
                        // With while-using access, wayfinding still loads, and then a dialog asks
                        // for all-the-time access.
                        loadWayFindingFragment();
                        showLimitedFunctionalityDialog("App wakeup functionality requires location permission. Please choose " +
                                "'Allow all the time' for this application in device settings." + " Settings -> Privacy -> Permission manager -> Location -> " +
                                " Experience -> Select 'Allow all the time'");
                    } else {
                        showLocationSettingsDialog();
                    }
                } else {
                    Log.d(TAG, "Location permission request denied.");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Location is required for Mist Experience");
                    builder.setMessage("Please choose " +
                            "'Allow all the time' for this application in device settings." + " Settings -> Privacy -> Permission manager -> Location -> " +
                            " Experience -> Select 'Allow all the time'");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Do Nothing onDismiss
                        }
                    });
                    builder.show();
                }
            }
            break;
            case PERMISSION_REQUEST_LOCATION_FOR_ASSOCIATE_INVENTORY: {
                // Only the first result is checked, which is always fine location, since both
                // request shapes put it first.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
                    loadAssociateInventoryFragment();
                    txtToggleListMap.setText(getString(R.string.list));
                } else {
                    // On denial the home or previous content stays in place; only the explanation
                    // dialog appears.
                    showLimitedFunctionalityDialog("Please choose " +
                            "'Allow all the time' for this application in device settings." + " Settings -> Privacy -> Permission manager -> Location -> " +
                            " Experience -> Select 'Allow all the time'");
                }
            }
            break;
        }
    }

    /**
     * Shared informational dialog: one OK button and no action on dismiss.
     */
    private void showLimitedFunctionalityDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Location is required for Mist Experience");
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Do Nothing onDismiss
            }
        });
        builder.show();
    }

    private void showLocationSettingsDialog() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        // Not cancelable, so the user must choose either the settings shortcut or Cancel.
        builder.setMessage("Location is disabled in your device. Location services is required for App to run.")
                .setCancelable(false)
                .setPositiveButton("Please go to the Settings page to enable Location",
                        new DialogInterface.OnClickListener() {
                            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog,
                                                @SuppressWarnings("unused") final int id) {
                                dialog.cancel();
                                Intent intent = new Intent();
                                // Opens the system location-source screen, where location services
                                // can be turned on.
                                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing Cancel closes this dialog and shows a second one that only explains the
                // app needs location.
                dialog.cancel();
                AlertDialog.Builder builder1 = new AlertDialog.Builder(OrganisationActivity.this);
                builder1.setTitle("App will not run properly with out location services.");
                builder1.setMessage("Please go to the Settings page to enable Location");
                builder1.setPositiveButton(android.R.string.ok, null);
                builder1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Do Nothing onDismiss
                    }
                });
                builder1.show();
            }
        });
        final android.app.AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Inventory mode: the list or map toggle replaces the settings icon, while the menu icon
     * stays.
     */
    private void showListMapOption() {
        imgSettings.setVisibility(View.GONE);
        txtToggleListMap.setVisibility(View.VISIBLE);
        imgMenu.setVisibility(View.VISIBLE);
    }

    private void hideListMapOption() {
        imgSettings.setVisibility(View.VISIBLE);
        txtToggleListMap.setVisibility(View.GONE);
        imgMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Used during location editing so no drawer or toggle can be opened mid-edit.
     */
    private void hideToolbarMenus() {
        imgSettings.setVisibility(View.GONE);
        txtToggleListMap.setVisibility(View.GONE);
        imgMenu.setVisibility(View.GONE);
    }

    /**
     * MAIN thread mode is needed because the handler changes views, whatever thread posted the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void editXYEventReceived(EditStorageBaseFragment.EditXYClickEvent event) {
        txtToolBar.setText(R.string.edit_location);
        hideToolbarMenus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void editXYDoneEventReceived(AssociateInventoryFragment.EditXYDoneEvent event) {
        txtToolBar.setText(SharedPrefsUtils.getMapName(this));
        showListMapOption();
        // Restores the toggle label under the same rule as onToggleListMapClicked, so it still
        // names the view not currently shown.
        if (isMapViewVisible) {
            txtToggleListMap.setText(R.string.list);
        } else {
            txtToggleListMap.setText(R.string.map);
        }
    }

    @SuppressLint("WrongConstant")
    private void loadHomeFragment() {
        // Each loader removes the other two content fragments first; commitNow runs these removals
        // at once, so the frame is clear before the new fragment is placed.
        Fragment homeFragment = getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG);
        Fragment associateInventoryFragment = getSupportFragmentManager()
                .findFragmentByTag(AssociateInventoryFragment.TAG);
        Fragment wayFindingFragment = getSupportFragmentManager().findFragmentByTag(WayFindingFragment.TAG);
        if(associateInventoryFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(associateInventoryFragment)
                    .commitNow();
        }
        if(wayFindingFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(wayFindingFragment)
                    .commitNow();
        }
        // An existing home fragment is kept as is rather than rebuilt.
        if (homeFragment == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_org, HomeFragment.newInstance(contentJson), HomeFragment.TAG)
                    .commitNow();
        }
    }

    @SuppressLint("WrongConstant")
    private void loadAssociateInventoryFragment() {
        Fragment associateInventoryFragment = getSupportFragmentManager().findFragmentByTag(AssociateInventoryFragment.TAG);
        Fragment homeFragment = getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG);
        Fragment wayFindingFragment = getSupportFragmentManager().findFragmentByTag(WayFindingFragment.TAG);
        if(homeFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(homeFragment)
                    .commitNow();
        }
        if(wayFindingFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(wayFindingFragment)
                    .commitNow();
        }
        // An existing inventory fragment is reused, so its loaded data and list or map state
        // survive reselecting the menu item.
        if (associateInventoryFragment == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_org,
                            AssociateInventoryFragment.newInstance(orgInvitationSecret,
                                    orgInvitationName, schemeJson, contentJson), AssociateInventoryFragment.TAG)
                    .commitNow();
        }
    }

    @SuppressLint("WrongConstant")
    private void loadWayFindingFragment() {
        Fragment wayFindingFragment = getSupportFragmentManager().findFragmentByTag(WayFindingFragment.TAG);
        Fragment homeFragment = getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG);
        Fragment associateInventoryFragment = getSupportFragmentManager().findFragmentByTag(AssociateInventoryFragment
                .TAG);
        if(homeFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(homeFragment)
                    .commitNow();
        }
        if(associateInventoryFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(associateInventoryFragment)
                    .commitNow();
        }
        // A screen of another map item is replaced by the clicked one's.
        if (wayFindingFragment == null || !TextUtils.equals(wayFindingKey, wayFindingFragment.getArguments().getString("map_key"))) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_org,
                            WayFindingFragment.newInstance(orgInvitationSecret,
                                    orgInvitationName, schemeJson, contentJson, wayFindingKey),
                            WayFindingFragment.TAG)
                    .commitNow();
        }
    }

    /**
     * Returns null when the inventory fragment is not in the frame, for example while home or
     * wayfinding is shown.
     */
    public InventoryData getAllProducts() {
        AssociateInventoryFragment associateInventoryFragment =
                (AssociateInventoryFragment) getSupportFragmentManager().
                        findFragmentByTag(AssociateInventoryFragment.TAG);
        if (associateInventoryFragment != null) {
            return associateInventoryFragment.getInventoryData();
        }
        return null;
    }

    @Override
    public void sendMode(boolean isAssociate) {
        WayFindingFragment wayFindingFragment = (WayFindingFragment) getSupportFragmentManager().findFragmentByTag(WayFindingFragment.TAG);
        if (wayFindingFragment != null) {
            wayFindingFragment.updateAssociateMode(isAssociate);
        }
    }

    @Override
    protected void onDestroy() {
        // Tears down the shared Firebase manager and resets the alive, welcome and map-name
        // preferences.
        FirebaseManager.destroy();
        SharedPrefsUtils.setIsAppAlive(OrganisationActivity.this, false);
        SharedPrefsUtils.setIsWelcomeShown(this, false);
        SharedPrefsUtils.setMapName(this, "");
        super.onDestroy();
    }

    @Override
    public void onProfileUpdated(Profile profile) {
        NavigationFragment navigationFragment = (NavigationFragment) getSupportFragmentManager()
                .findFragmentByTag(NavigationFragment.TAG);
        // When no navigation fragment is registered under its tag, a new instance from newInstance
        // receives the profile instead.
        if (navigationFragment == null) {
            navigationFragment = (NavigationFragment) NavigationFragment.newInstance();
        }
        navigationFragment.onUpdatedProfile(profile);
    }

    @Override
    public void updateToggleStatus() {
        WayFindingFragment wayFindingFragment =
                (WayFindingFragment) getSupportFragmentManager().findFragmentByTag(WayFindingFragment.TAG);
        if (wayFindingFragment != null) {
            wayFindingFragment.updateAssetsandClientsStatus();
        }
    }

    @Override
    public void searchClicked() {
        Log.d(TAG, "in activity search clicked!");
    }

    @Override
    public void doneClicked() {
        Log.d(TAG, "in activity done clicked!");
    }

    /**
     * Posted by the toggle; carries the new value of isMapViewVisible, true meaning the map should
     * be shown.
     */
    public static class ToggleListMapEvent {
        boolean shouldShowMap;

        public ToggleListMapEvent(boolean shouldShowMap) {
            this.shouldShowMap = shouldShowMap;
        }

        public boolean isShouldShowMap() {
            return shouldShowMap;

        }
    }

    /**
     * Empty marker event posted each time the settings drawer is opened.
     */
    public static class MacEventMessage {
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to the started state, so events posted while the activity is
        // stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
