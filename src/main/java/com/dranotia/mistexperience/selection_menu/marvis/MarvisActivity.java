/*
 * Runs the Mist SDK in a Marvis-only session for as long as this screen is alive, and keeps
 * Bluetooth, location and network prerequisites in view. onCreate reads the MarvisConfig from the
 * launching intent and the stored SDK token, registers a connectivity receiver and starts a
 * background HandlerThread. Each onStart cancels the scheduled job, switches the shared
 * MistManager to foreground, high-accuracy params, and goes through the location-permission check
 * to connectToMistSDK. connectToMistSDK posts mistSDKRunnable to a fresh handler thread, and that
 * runnable either calls MistManager.init or raises a settings dialog. onStop switches to
 * background params and schedules the job after a delay, and onDestroy tears down the thread, the
 * manager and the receiver.
 */
package com.dranotia.mistexperience.selection_menu.marvis;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.AppMode;
import com.dranotia.android.BatteryUsage;
import com.dranotia.android.MSTCentralManagerListener;
import com.dranotia.android.MSTCentralManagerStatusCode;
import com.dranotia.android.MSTMap;
import com.dranotia.android.MSTPoint;
import com.dranotia.android.MSTVirtualBeacon;
import com.dranotia.android.SourceType;
import com.dranotia.mistexperience.MainApplication;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.model.contentjson.MarvisConfig;
import com.dranotia.mistexperience.util.NetworkChangeReceiver;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.dranotia.mistexperience.util.Utils;

import java.util.Date;

import org.json.JSONArray;

/**
 * Acts as the MSTCentralManagerListener that connectToMist hands to MistManager, so the SDK's
 * callbacks arrive here.
 */
public class MarvisActivity extends AppCompatActivity implements MSTCentralManagerListener
{
    /**
     * Request code checked in onRequestPermissionsResult to pick out the answer to this location
     * request.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    /**
     * Permission explanation dialog, kept so onResume, mistSDKRunnable and dismissAlertDialog can
     * close it.
     */
    private AlertDialog alertLocation;
    public static final String TAG = "MarvisActivity";
    /**
     * Latest dialog from showSettingsAlert; each call overwrites it, so only the newest one can be
     * dismissed through this field.
     */
    private AlertDialog alert;
    private AlertDialog.Builder alertDialogBuilder;
    /**
     * Starts true and becomes false only when the receiver reports a loss, so a first "network
     * present" broadcast does not count as a recovery and trigger a reconnect.
     */
    private boolean networkPresent = true;
    /**
     * Replaced on each connectToMistSDK call and set to null in disconnectMistSDK.
     */
    private HandlerThread sdkHandlerThread;
    /**
     * Rebuilt whenever the thread is, because a Handler stays bound to the looper it was created
     * with.
     */
    private Handler sdkHandler;
    private NetworkChangeReceiver networkChangeReceiver;
    private MainApplication mainApplication;
    private MarvisConfig marvisConfig;
    private String sdkToken;
    final private String START_STRING  = "marvis";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_marvis);
        // Registered here and unregistered in onDestroy when the field is non-null.
        setUpNetworkConnectivityChange();
        // Exposed by getMarvisConfig and passed by connectToMist to MistManager, which falls back
        // to default intervals when it is null.
        marvisConfig = (MarvisConfig) getIntent().getExtras().getSerializable("marvisConfigObject");
        // Read once, so a token stored later is not seen until the activity is recreated.
        sdkToken  = SharedPrefsUtils.readSdkToken(this);
        mainApplication = (MainApplication) getApplication();
        // Gives onStop a handler even when permission is still missing and connectToMistSDK has
        // not yet replaced this thread.
        sdkHandlerThread = new HandlerThread("SDKHandler");
        sdkHandlerThread.start();
        sdkHandler = new Handler(sdkHandlerThread.getLooper());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // getDefaultAdapter returns null on devices without Bluetooth, which fails the check below
        // and leaves the alert open.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The settings alert is closed only when Bluetooth, network and location are all on, for
        // example after the user returns from a settings page.
        if((bluetoothAdapter != null && bluetoothAdapter.isEnabled() && Utils.isNetworkAvailable(MarvisActivity.this)
                && Utils.isLocationServiceEnabled(MarvisActivity.this)))
        {
            if (alert != null && alert.isShowing())
            {
                alert.dismiss();
            }
        }

        // The permission dialog is closed once the network is available, whatever the Bluetooth or
        // location state.
        if (Utils.isNetworkAvailable(MarvisActivity.this))
        {
            if (alertLocation != null && (alertLocation != null && alertLocation.isShowing()))
            {
                alertLocation.dismiss();
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        try
        {
            // onStop schedules this job, so cancelling it here ends the background phase; a
            // failure is only logged, so start-up continues.
            Utils.stopScheduledJob(mainApplication);
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }

        // Stops any running SDK session before the foreground params are applied; newInstance
        // returns the same singleton and only refreshes its context.
        MistManager.newInstance(this).disconnect();
        // When no MSTCentralManager exists yet, this only records the mode; connect later builds
        // its own params for that mode.
        MistManager.newInstance(this).setAppModeParams(Utils.getConfiguredAppModeParams(AppMode.FOREGROUND,BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY));
        // Connects here, or only after the user grants location access.
        initMistSDK();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The session is stopped, but the MSTCentralManager is kept, so the next start goes
        // through MistManager.reconnect.
        MistManager.newInstance(this).disconnect();
        // Because the manager still exists after stop, these background params reach the SDK at
        // once.
        MistManager.newInstance(this).setAppModeParams(Utils.getConfiguredAppModeParams(AppMode.BACKGROUND,BatteryUsage.LOW_BATTERY_USAGE_LOW_ACCURACY));

        // Schedule the background job shortly after the activity stops
        sdkHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Runs on sdkHandlerThread 500 ms after onStop, not on the main thread.
                    Utils.scheduleJob(mainApplication);

                } catch (Exception e)
                {
                    Log.e(TAG, e.getMessage());
                }
            }
        }, 500);
    }

    @Override
    protected void onDestroy()
    {
        // Removes any pending mistSDKRunnable and ends the SDK thread before the manager is
        // destroyed below; quitSafely also drops onStop's scheduling runnable if its 500 ms have
        // not yet passed.
        disconnectMistSDK();

        try
        {
            Utils.stopScheduledJob(mainApplication);
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }

        // Clears the manager's MSTCentralManager, so a later init builds a new one in connect.
        MistManager.newInstance(this).destroy();

        if(networkChangeReceiver != null)
        {
            unregisterReceiver(networkChangeReceiver);
        }
        super.onDestroy();
    }

    /**
     * Null when the launching extras held no such key.
     */
    public MarvisConfig getMarvisConfig()
    {
        return marvisConfig;
    }

    /**
     * Shown instead of connecting when fine location is missing; the system request is made only
     * after the dialog is dismissed, by OK or otherwise.
     */
    private void showLocationPermissionDialog()
    {
        // Create an alert dialog explaining the reason for location access and ask the user to grant permission
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("This app needs location access");
        builder.setMessage("Please grant location access so this app can detect beacons in the background.");
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runtime permissions exist from API 23; on earlier versions nothing is requested.
                if(Build.VERSION.SDK_INT >= 23)
                {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                }
            }
        });

        alertLocation = builder.create();
        alertLocation.show();
    }

    /**
     * Builds a non-cancelable dialog for the missing prerequisite, with a button that opens the
     * matching settings page; any type other than network or location gets the Bluetooth text.
     */
    private void showSettingsAlert(final AlertType alertType)
    {
        // This Alert Dialog will take user to the settings page
        String message, settingsButton;
        if(alertType == AlertType.network)
        {
            message = "Network Connection is disabled in your device. Would you like to enable it?";
            settingsButton = "Goto Settings Page To Enable Network Connection";
        }

        else if (alertType == AlertType.location)
        {
            message = "Location is disabled in your device. Would you like to enable it?";
            settingsButton = "Goto Settings Page To Enable Location Connection";
        }

        else
        {
            message = "Bluetooth is disabled in your device. Would you like to enable it?";
            settingsButton = "Goto Settings Page To Enable Bluetooth Connection";
        }

        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(settingsButton,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent intent = new Intent();

                        // For network, mobile data settings win when mobile data is off; Wi-Fi
                        // settings open only when mobile data is on and Wi-Fi is off, and if both
                        // are on the intent gets no action.
                        if(alertType == AlertType.network)
                        {
                            if (!Utils.checkMobileDataConnectivity(MarvisActivity.this))
                            {
                                intent.setAction(Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
                            } else if (!Utils.checkWifiConnectivity(MarvisActivity.this))
                            {
                                intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                            }
                        }

                        else if(alertType == AlertType.location)
                        {
                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        }

                        else if(alertType == AlertType.bluetooth)
                        {
                            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                        }

                        // resolveActivity returns null when no activity handles the intent, so the
                        // error is logged rather than calling startActivity.
                        if (intent.resolveActivity(getPackageManager()) != null)
                        {
                            startActivity(intent);
                        } else {
                            Log.e(TAG, "No Intent Available to handle the action");
                        }
                    }
                });
        // Cancel swaps the dialog for a notice whose message is the settings button text.
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                AlertDialog.Builder builder = new AlertDialog.Builder(MarvisActivity.this);
                builder.setTitle("Functionality won't work");
                builder.setMessage(settingsButton);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                builder.show();
            }
        });

        // Stored so onResume, mistSDKRunnable and the network receiver can dismiss it.
        alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Below API 23 the check is skipped and the SDK is connected directly.
     */
    private void initMistSDK()
    {
        if (Build.VERSION.SDK_INT >= 23 && this.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            showLocationPermissionDialog();
        } else
        {
            connectToMistSDK();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // On denial nothing is connected until the next onStart checks again.
        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION)
        {
            // An interrupted request delivers empty results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                connectToMistSDK();
            }
        }
    }

    /**
     * Always swaps in a new handler thread and handler before posting, so each attempt runs
     * mistSDKRunnable once on a fresh looper; quitSafely lets the old thread finish messages
     * already due.
     */
    private void connectToMistSDK()
    {
        if (sdkHandlerThread != null)
        {
            sdkHandlerThread.quitSafely();

            sdkHandlerThread = new HandlerThread(getPackageName() + "MistSDKConnection");
            sdkHandlerThread.start();

        } else {
            sdkHandlerThread = new HandlerThread(getPackageName() + "MistSDKConnection");
            sdkHandlerThread.start();
        }

        if (sdkHandler != null)
        {
            // Drops a run still queued on the old handler before the handler is replaced.
            sdkHandler.removeCallbacks(mistSDKRunnable);

            sdkHandler = new Handler(sdkHandlerThread.getLooper());

            sdkHandler.post(mistSDKRunnable);
        } else {
            sdkHandler = new Handler(sdkHandlerThread.getLooper());

            sdkHandler.post(mistSDKRunnable);
        }
    }

    /**
     * Runs on the SDK thread and connects when Bluetooth, network and location are all on;
     * otherwise it asks for location first, then Bluetooth. A missing network alone raises no
     * dialog here, and neither does a device without Bluetooth that has location on.
     */
    private Runnable mistSDKRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && Utils.isNetworkAvailable(MarvisActivity.this) && Utils.isLocationServiceEnabled(MarvisActivity.this))
            {
                // These dialogs are dismissed from the SDK thread; dismiss posts to the main thread.
                if (alert != null && alert.isShowing())
                {
                    alert.dismiss();
                }

                if (alertLocation != null && alertLocation.isShowing())
                {
                    alertLocation.dismiss();
                }

                connectToMist();
            }
            else {
                // Check for location and bluetooth
                if (!Utils.isLocationServiceEnabled(getApplicationContext()))
                {
                    // Dialogs are built through runOnUiThread because this code runs on the SDK
                    // thread.
                    runOnUiThread(() -> showSettingsAlert(AlertType.location));
                }

                else
                {
                    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
                    {
                        runOnUiThread(() -> showSettingsAlert(AlertType.bluetooth));
                    }
                }
            }
        }
    };

    /**
     * init only starts enrollment; the actual connection follows in MistManager.onReceivedSecret.
     */
    private void connectToMist()
    {
        MistManager.newInstance(this).init(sdkToken, this,AppMode.FOREGROUND,marvisConfig);
    }

    private void setUpNetworkConnectivityChange()
    {
        // On loss it raises the network alert; on recovery it closes the alerts and may reconnect.
        networkChangeReceiver = new NetworkChangeReceiver()
        {
            @Override
            public void onConnectionResult(boolean isNetworkPresent)
            {
                if (!isNetworkPresent)
                {
                    networkPresent = false;
                    showSettingsAlert(AlertType.network);
                }

                else
                {
                    // Reconnects only on a real change from lost to present, while the activity is
                    // at least started and location permission is held; for example, a loss and
                    // recovery while stopped leaves the connection to the next onStart.
                    boolean wasLost = !networkPresent;
                    networkPresent = true;
                    dismissAlertDialog();
                    if (wasLost && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)
                            && (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                    {
                        connectToMistSDK();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, filter);
    }

    /**
     * Closes whichever of the two dialogs is showing; called on network recovery.
     */
    private void dismissAlertDialog()
    {
        if (alert != null && alert.isShowing())
        {
            alert.dismiss();
        }

        if (alertLocation != null && alertLocation.isShowing())
        {
            alertLocation.dismiss();
        }
    }

    /**
     * Nulls the handler and thread so connectToMistSDK rebuilds both, then stops the SDK session
     * while leaving its manager in place.
     */
    private void disconnectMistSDK()
    {
        if (sdkHandler != null)
        {
            sdkHandler.removeCallbacks(mistSDKRunnable);
            sdkHandler = null;
        }

        if (sdkHandlerThread != null)
        {
            sdkHandlerThread.quitSafely();
            sdkHandlerThread = null;
        }
        MistManager.newInstance(this).disconnect();
    }

    /**
     * Of the listener callbacks below, only onRelativeLocationUpdated acts, by logging the point;
     * the others are left empty.
     */
    @Override
    public void onBeaconDetected(JSONArray beaconArray, Date dateUpdated) {

    }

    @Override
    public void onLocationUpdated(LatLng latLng, MSTMap[] mstMaps, SourceType sourceType, Date date) {

    }

    @Override
    public void onMapUpdated(MSTMap mstMap, Date date) {

    }

    @Override
    public void onVirtualBeaconListUpdated(MSTVirtualBeacon[] mstVirtualBeacons, Date date) {

    }

    @Override
    public void onRelativeLocationUpdated(MSTPoint mstPoint, MSTMap[] mstMaps, Date date)
    {
        Log.d(TAG,"DebugLog: Update X: " + mstPoint.getX() + "  Y: " + mstPoint.getY() + "Marvis Only");
    }

    @Override
    public void onPressureUpdated(double v, Date date) {

    }

    @Override
    public void receivedVerboseLogMessage(String s) {

    }

    @Override
    public void receivedLogMessageForCode(String s, MSTCentralManagerStatusCode mstCentralManagerStatusCode) {

    }

    @Override
    public void onClientInformationUpdated(String s) {

    }

    @Override
    public void onNotificationReceived(Date date, String s) {

    }

    @Override
    public void onMistErrorReceived(String s, Date date) {

    }

    @Override
    public void onMistRecommendedAction(String s) {

    }

    /**
     * Selects the message text and the settings page in showSettingsAlert.
     */
    public enum AlertType
    {
        bluetooth, network, location
    }
}
