/*
 * Abstract fragment that manages the MistManager connection across its lifecycle and forwards SDK
 * events to one registered listener. onInflate and onCreate pick the token; onStart posts a task
 * one second later that disconnects, sets high-accuracy battery usage and checks runtime
 * permissions, asking for them through a dialog and a launcher when missing. Once permissions are
 * granted, connectToMistSDK starts a fresh background HandlerThread that checks Bluetooth, network
 * and location, then initialises MistManager with this fragment as its callback, or posts a
 * settings alert back to the main thread. Location, map, zone, beacon and error callbacks are
 * passed to mstWayfindingListener while ppm and currentMapId track the latest map. onDestroy
 * cancels queued work, stops the thread, drops the listener and destroys the manager.
 */
package com.dranotia.mstwayfindingkit.maps;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dranotia.android.BatteryUsage;
import com.dranotia.android.ErrorType;
import com.dranotia.android.IndoorLocationCallback;
import com.dranotia.android.MapsListCallback;
import com.dranotia.android.MistPoint;
import com.dranotia.android.MistVirtualBeacon;
import com.dranotia.android.MistZone;
import com.dranotia.android.VirtualBeaconCallback;
import com.dranotia.android.ZoneCallback;
import com.dranotia.mstwayfindingkit.R;
import com.dranotia.mstwayfindingkit.listeners.MSTZentarioWayfindingListener;
import com.dranotia.mstwayfindingkit.listeners.MSTWayfindingListener;
import com.dranotia.mstwayfindingkit.utils.Utils;

import java.util.Map;

public abstract class BaseMapFragment extends Fragment implements IndoorLocationCallback, ZoneCallback, VirtualBeaconCallback, MapsListCallback {
    /**
     * Token passed to MistManager.init; an XML attribute (onInflate) or the arguments and
     * ZentarioMap (onCreate) can set it, and it stays empty when none supplies one.
     */
    String mSDKToken = "";
    private int passiveTestInterval, sendInterval;
    private long maxSavedResultSize;
    /**
     * The permission dialog most recently built by showBeaconPermissionDialog, kept so
     * hideBeaconPermissionDialog can dismiss it.
     */
    AlertDialog dialog;
    AlertDialog.Builder builder;
    /**
     * Created in onCreate and set to null in onDestroy; onStart posts on it, and postSettingsAlert
     * checks it for null before posting.
     */
    Handler mainThreadHandler;
    private static final String TAG = "BaseMapFragment";
    /**
     * Scale of the latest map seen, copied from getPpm after a null value has been replaced by 1.0
     * on that map.
     */
    double ppm;
    MSTWayfindingListener mstWayfindingListener;
    /**
     * Id of the last map passed to onMapUpdated; volatile so a write from one callback thread is
     * visible to a read on another.
     */
    volatile String currentMapId = "";
    private boolean isEnabled;

    /**
     * Background looper that runs mistSDKRunnable; connectToMistSDK replaces both fields together,
     * and disconnectMistSDK and onDestroy clear them.
     */
    private Handler sdkHandler;
    private HandlerThread sdkHandlerThread;

    /**
     * Runs on the SDK handler thread. It does nothing without a context, and connects only when
     * Bluetooth, network and location are all available; otherwise it alerts, on the main thread,
     * for the first missing one, in the order network, location, bluetooth.
     */
    private final Runnable mistSDKRunnable = () -> {
        // getDefaultAdapter returns null on devices without Bluetooth; with network and location
        // available, that case ends in the Bluetooth alert.
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final Context context = getContext();
        if (context == null)
            return;
        if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled()) && Utils.isNetworkAvailable(context) && Utils.isLocationServiceEnabled(context))
            connectToMist();
        else if (!Utils.isNetworkAvailable(context))
            postSettingsAlert(AlertType.network);
        else if (!Utils.isLocationServiceEnabled(context))
            postSettingsAlert(AlertType.location);
        else
            postSettingsAlert(AlertType.bluetooth);
    };

    /**
     * The SDK thread cannot show dialogs, so the alert is posted to the main looper; the handler
     * is read into a local so it is checked and used as one value, and the context is checked
     * again at run time since the fragment may have detached meanwhile.
     */
    private void postSettingsAlert(AlertType alertType) {
        final Handler handler = mainThreadHandler;
        if (handler != null) {
            handler.post(() -> {
                if (getContext() != null) {
                    showSettingsAlert(alertType);
                }
            });
        }
    }

    /**
     * Registered during field initialisation because registerForActivityResult must be called
     * before the fragment is created; the result map has one entry per requested permission.
     */
    private final ActivityResultLauncher<String[]> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {

                    // On API 31 and up both fine location and BLUETOOTH_SCAN must be granted; a
                    // missing key gives null, which Boolean.TRUE.equals treats as not granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION)) &&
                                Boolean.TRUE.equals(result.get(Manifest.permission.BLUETOOTH_SCAN))) {
                            Log.d("Mist", "fine location and Nearby Bluetooth permission granted");
                            connectToMistSDK();
                        } else {
                            showLimitedFunctionalityDialog("Since location and Nearby Bluetooth access has not been granted, this app will not be able to discover beacons when in the background.");
                        }
                    } else {
                        if (Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION))) {
                            Log.d("Mist", "fine location permission granted");
                            connectToMistSDK();
                        } else {
                            showLimitedFunctionalityDialog("Since location access has not been granted, this app will not be able to discover beacons when in the background.");
                        }
                    }
                }
            });

    @Override
    public void onDestroy() {
        // Disconnecting first cancels the SDK runnable and stops its thread before the main
        // handler, which may still hold the delayed onStart task or queued alerts, is cleared.
        disconnectMistSDK();
        if (mainThreadHandler != null) {
            mainThreadHandler.removeCallbacksAndMessages(null);
            mainThreadHandler = null;    // Optional: Clear the reference
        }
        if (sdkHandler != null) {
            sdkHandler.removeCallbacks(mistSDKRunnable);
            sdkHandler.removeCallbacksAndMessages(null);
            sdkHandler = null;   // Optional: Clear the reference
        }
        if (sdkHandlerThread != null) {
            sdkHandlerThread.quitSafely();
            sdkHandlerThread = null; // Optional: Clear the reference
        }
        // With the listener null, every forwarding callback below drops events that arrive after
        // destruction.
        mstWayfindingListener = null; // Release listener
        MistManager.newInstance(getContext()).destroy();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Must exist before onStart, which posts on it without a null check.
        mainThreadHandler = new Handler(Looper.getMainLooper());
        final CharSequence mCharSequence;
        // A token from the arguments wins. Otherwise the token is taken from ZentarioMap; a null
        // token leaves mSDKToken as the empty string, or as any value onInflate already set.
        if (arguments != null) {
            // Arguments, when present, are the only source checked here; ZentarioMap is consulted
            // only when there are none.
            mCharSequence = arguments.getCharSequence("sdkToken");
        } else {
            mCharSequence = ZentarioMap.getSdkToken();
        }

        if (mCharSequence != null) {
            mSDKToken = String.valueOf(mCharSequence);
        }
    }

    @Override
    public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        Log.v(TAG, "onInflate called");
        // Reads the sdkToken attribute given on the fragment tag in XML; the TypedArray must be
        // recycled once read.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.MistMapWidgetStyle);
        CharSequence mCharSequence = styledAttributes.getText(R.styleable.MistMapWidgetStyle_sdkToken);
        if (mCharSequence != null) {
            String myString = mCharSequence.toString();
            Log.v(TAG, "My String Received : " + myString);
            mSDKToken = myString;
        }

        styledAttributes.recycle();
    }

    @Override
    public void onStart() {
        super.onStart();
        Handler handler = mainThreadHandler;
        // Each start schedules a full reconnect 1000 ms later on the main thread: the earlier
        // connection and thread are torn down first, so repeated start calls do not leave two SDK
        // threads running.
        final Runnable runnable = new Runnable() {
            public void run() {
                disconnectMistSDK();
                MistManager.newInstance(getContext()).setBatteryUsage(BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY);
                initMistSDK();
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * ************************  MIST SDK **************************
     **/

    private void initMistSDK() {
        // Permission dialogs are shown only with a context; without one the checks are skipped and
        // the connection is attempted directly.
        if (getContext() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // API 31 and up also need BLUETOOTH_SCAN; below that, fine location alone is
                // checked.
                if (getContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED
                        || getContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PERMISSION_GRANTED) {
                    showBeaconPermissionDialog("Please grant location and Nearby Bluetooth access so this app can detect beacons in the background.");
                } else {
                    hideBeaconPermissionDialog();
                    connectToMistSDK();
                }
            } else {
                if (getContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
                    showBeaconPermissionDialog("Please grant location access so this app can detect beacons in the background.");
                } else {
                    hideBeaconPermissionDialog();
                    connectToMistSDK();
                }
            }
        } else {
            hideBeaconPermissionDialog();
            connectToMistSDK();
        }
    }

    /**
     * Runs on the SDK thread after mistSDKRunnable found Bluetooth, network and location
     * available; the token and this fragment go to init, then the fragment is registered for map,
     * virtual-beacon and zone callbacks.
     */
    private void connectToMist() {
        MistManager mistManager = MistManager.newInstance(getContext());
        mistManager.init(mSDKToken, this);
        mistManager.setAdvanceMapCallback(this);
        mistManager.setVirtualBeaconCallback(this);
        mistManager.setZoneCallback(this);
    }

    /**
     * Each call quits any earlier thread and starts a new one named MistSDKConnection, so the
     * newest thread is the one that runs mistSDKRunnable; the thread must be started before
     * getLooper, which otherwise returns null.
     */
    private void connectToMistSDK() {
        if (sdkHandlerThread != null) {
            sdkHandlerThread.quitSafely();
            sdkHandlerThread = new HandlerThread("MistSDKConnection");
            sdkHandlerThread.start();
        } else {
            sdkHandlerThread = new HandlerThread("MistSDKConnection");
            sdkHandlerThread.start();
        }
        if (sdkHandler != null) {
            // The runnable is removed from the old handler before the new handler posts it, so
            // only one queued copy remains.
            sdkHandler.removeCallbacks(mistSDKRunnable);
            sdkHandler = new Handler(sdkHandlerThread.getLooper());
            sdkHandler.post(mistSDKRunnable);
        } else {
            sdkHandler = new Handler(sdkHandlerThread.getLooper());
            sdkHandler.post(mistSDKRunnable);
        }
    }

    /**
     * quitSafely lets messages already due finish and drops later ones; MistManager.disconnect is
     * called whether or not a connection was made.
     */
    private void disconnectMistSDK() {
        if (sdkHandler != null) {
            sdkHandler.removeCallbacks(mistSDKRunnable);
            sdkHandler.removeCallbacksAndMessages(null);
            sdkHandler = null;
        }

        if (sdkHandlerThread != null) {
            sdkHandlerThread.quitSafely();
            sdkHandlerThread = null;
        }
        MistManager.newInstance(getContext()).disconnect();
    }

    /**
     * show network/location/bluetooth below alert box if disable in their devices by the user
     *
     * @param alertType say for what feature we want to show dialog
     */
    private void showSettingsAlert(AlertType alertType) {
        String dialogString, buttonText;
        if (alertType == AlertType.bluetooth) {
            dialogString = "Bluetooth is disabled in your device. Would you like to enable it?";
            buttonText = "Goto Settings Page To Enable Bluetooth";
        } else if (alertType == AlertType.network) {
            dialogString = "Network Connection is disabled in your device. Would you like to enable it?";
            buttonText = "Goto Settings Page To Enable Network Connection";
        } else {
            dialogString = "Location is disabled in your device. Would you like to enable it?";
            buttonText = "Goto Settings Page To Enable Location";
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        // Not cancelable, so the user has to pick a button; the positive one opens the settings
        // screen that matches the alert type.
        alertDialog.setMessage(dialogString).setCancelable(false).setPositiveButton(buttonText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent i = new Intent();

                        if (alertType == AlertType.bluetooth) {
                            i.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                        } else if (alertType == AlertType.network) {
                            // API 29 and up open the internet connectivity panel; earlier versions
                            // open Wi-Fi settings.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                i.setAction(android.provider.Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                            else
                                i.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
                        } else if (alertType == AlertType.location) {
                            i.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        }
                        startActivity(i);
                    }
                }
        );
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        AlertDialog.Builder limitedUseBuilder = new AlertDialog.Builder(getContext());
                        limitedUseBuilder.setTitle("Functionality won't work");
                        // The follow-up dialog reuses buttonText as its message, naming the
                        // settings page the user declined to open.
                        limitedUseBuilder.setMessage(buttonText);
                        limitedUseBuilder.setPositiveButton(android.R.string.ok, null);
                        limitedUseBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });
                        limitedUseBuilder.show();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    private void showBeaconPermissionDialog(String dialogString) {
        // Any earlier permission dialog is dismissed first, so only the newest one is tracked in
        // dialog.
        hideBeaconPermissionDialog();
        builder = new AlertDialog.Builder(getContext());
        builder.setTitle("This app needs following permission");
        builder.setMessage(dialogString);
        builder.setPositiveButton(android.R.string.ok, null);
        // The permission request runs from the dismiss listener, so it starts once this dialog
        // closes, whether through OK or otherwise; its result arrives in
        // requestPermissionLauncher.
        builder.setOnDismissListener(dialog -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN});
            } else {
                requestPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    private void hideBeaconPermissionDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Each forwarding callback checks the listener for null, so events before a setter call or
     * after onDestroy are dropped.
     */
    @Override
    public void onVirtualBeaconListUpdated(MistVirtualBeacon[] beaconsList) {
        if (mstWayfindingListener != null) {
            mstWayfindingListener.onVirtualBeaconListUpdated(beaconsList);
        }
    }

    @Override
    public void didEnterZone(MistZone mistZone) {
        if (mstWayfindingListener != null) {
            mstWayfindingListener.didEnterZone(mistZone);
        }
    }

    @Override
    public void didExitZone(MistZone mistZone) {
        if (mstWayfindingListener != null) {
            mstWayfindingListener.didExitZone(mistZone);
        }
    }

    @Override
    public void didRangeVirtualBeacon(MistVirtualBeacon mistVirtualBeacon) {
        if (mstWayfindingListener != null) {
            mstWayfindingListener.didRangeVirtualBeacon(mistVirtualBeacon);
        }
    }

    @Override
    public void onError(ErrorType type, String data) {
        // The error is logged even when no listener is registered.
        Log.d(TAG, "onMistErrorReceived:: " + data);
        if (mstWayfindingListener != null) {
            mstWayfindingListener.onError(type,data);
        }
    }

    @Override
    public void onRelativeLocationUpdated(MistPoint relativeLocation) {
        try {
            Log.d(TAG, relativeLocation != null ? relativeLocation.toString() + " " + relativeLocation.getHeading() : "relativeLocation is null");
            com.dranotia.android.MistMap currentLevel = null;

            if (relativeLocation != null && relativeLocation.getMap() != null) {
                currentLevel = relativeLocation.getMap();
            }
            // The listener receives the location, null included, before the map's null scale is
            // replaced with 1.0.
            if (mstWayfindingListener != null) {
                mstWayfindingListener.onRelativeLocationUpdated(relativeLocation);
            }
            if(currentLevel != null){
                if (currentLevel.getPpm() == null)
                    currentLevel.setPpm(1.0);
                ppm = currentLevel.getPpm();
            }
            // A map change seen through a location triggers onMapUpdated, which stores the new id:
            // with currentMapId "m1", a location on "m2" calls it once, while a later one on "M2"
            // matches case-insensitively and does not.
            if (currentLevel != null && !currentMapId.equalsIgnoreCase(currentLevel.getId())) {
                onMapUpdated(currentLevel);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in onRelativeLocationUpdated with msg" + e.getMessage());
        }
    }


    @Override
    public void onMapUpdated(com.dranotia.android.MistMap map) {
        Log.d(TAG, "onMapUpdated" + (map != null ? map.getName() : "Got null as map"));
        // A null map leaves ppm and currentMapId unchanged but is still forwarded to the listener.
        if(map !=null) {
        if (map.getPpm() == null)
            map.setPpm(1.0);
        ppm = map.getPpm();
        currentMapId = map.getId();}
        if (mstWayfindingListener != null) {
            mstWayfindingListener.onMapUpdated(map);
        }
    }

    /**
     * The custom-view hooks do nothing here and isCustomViewAddedToMap returns false; subclasses
     * can override them.
     */
    public void addCustomView(View view, MistPoint point, String renderingKey) {
    }

    public void removeCustomView(String renderingKey) {
    }

    public void removeAllCustomView() {
    }

    public boolean isCustomViewAddedToMap(String renderingKey) {
        return false;
    }


    /**
     * The listener is always stored locally, but handed to MistManager only while the fragment is
     * attached to an activity.
     */
    public void setMstWayfindingListener(MSTWayfindingListener mstWayfindingListener) {
        this.mstWayfindingListener = mstWayfindingListener;
        if (getActivity() != null) {
            MistManager.newInstance(getContext()).setMstWayfindingListener(mstWayfindingListener);
        }

    }

    /**
     * Stored in the same field as the base listener, so the forwarding callbacks treat it as an
     * MSTWayfindingListener.
     */
    public void setMstZentarioWayfindingListener(MSTZentarioWayfindingListener mstWayfindingListener) {
        this.mstWayfindingListener = mstWayfindingListener;
        if (getActivity() != null) {
            MistManager.newInstance(getContext()).setMstZentarioWayfindingListener(mstWayfindingListener);
        }
    }

    /**
     * Shown after a permission request is denied; it only informs and does not ask again.
     */
    private void showLimitedFunctionalityDialog(String settingStr) {
        AlertDialog.Builder limitedUseBuilder = new AlertDialog.Builder(getContext());
        limitedUseBuilder.setTitle("Functionality limited");
        limitedUseBuilder.setMessage(settingStr);
        limitedUseBuilder.setPositiveButton(android.R.string.ok, null);
        limitedUseBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        limitedUseBuilder.show();
    }

    /**
     * Choosing which alert to show depends on the check order in mistSDKRunnable;
     * showSettingsAlert treats any value other than bluetooth or network as location.
     */
    public enum AlertType {
        bluetooth,
        network,
        location
    }
}
