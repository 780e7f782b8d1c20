/*
 * Wraps one shared MSTCentralManager for a Marvis-only session. init stores the token, listener,
 * mode and config, takes the environment from the token's first character and starts device
 * enrollment. The credentials come back in onReceivedSecret, which saves them as OrgData and calls
 * connect. connect builds and starts the MSTCentralManager the first time, and otherwise calls
 * reconnect, which stops and restarts the existing one with the same settings. newInstance returns
 * the same object each time but replaces the static context reference, so the latest caller's
 * context is the one used for enrollment, manager creation and toasts.
 */
package com.dranotia.mistexperience.selection_menu.marvis;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dranotia.android.AppMode;
import com.dranotia.android.BatteryUsage;
import com.dranotia.android.MSTCentralManager;
import com.dranotia.android.MSTCentralManagerListener;
import com.dranotia.android.MSTOrgCredentialsCallback;
import com.dranotia.android.MSTOrgCredentialsManager;
import com.dranotia.android.model.AppModeParams;
import com.dranotia.mistexperience.model.contentjson.MarvisConfig;
import com.dranotia.mstwayfindingkit.model.OrgData;
import com.dranotia.mstwayfindingkit.utils.Utils;

import java.lang.ref.WeakReference;

public class MistManager implements MSTOrgCredentialsCallback
{
    private static final String TAG = "MistManager";
    /**
     * A weak reference holds the context without keeping it reachable; get() returns null once it
     * is collected.
     */
    private static WeakReference<Context> contextWeakReference;
    private static MistManager mistManager;

    /**
     * Only the token's first character; connect maps it with Utils.getEnvironment, while the
     * envType given to onReceivedSecret goes into OrgData instead.
     */
    private String envType;
    private MSTCentralManager mstCentralManager;
    private MSTCentralManagerListener mstCentralManagerListener;
    /**
     * Updated by init and setAppModeParams; onReceivedSecret passes it to connect to choose the
     * first params.
     */
    private AppMode appMode = AppMode.FOREGROUND;

    private OrgData orgData;

    private MarvisConfig marvisConfig;
    /**
     * Set true by init; when false, connect and reconnect call disableMarvis.
     */
    private boolean isMarvisEnabled;


    private MistManager()
    {

    }

    public static MistManager newInstance(Context context)
    {
        // Replaced on every call, even when the existing instance is returned.
        contextWeakReference = new WeakReference<>(context);

        if (mistManager == null)
        {
            mistManager = new MistManager();
        }
        return mistManager;
    }

    /**
     * A null or empty token only logs an error and changes no field. Otherwise the fields are set
     * before enrollment, because onReceivedSecret reads the listener and mode when it calls
     * connect.
     */
    public void init(String sdkToken, MSTCentralManagerListener mstCentralManagerListener, AppMode appMode, MarvisConfig marvisConfig)
    {

        if (sdkToken != null && !sdkToken.isEmpty())
        {
            this.marvisConfig = marvisConfig;
            isMarvisEnabled = true;

            envType = String.valueOf(sdkToken.charAt(0));

            this.mstCentralManagerListener = mstCentralManagerListener;

            // A null mode keeps the previous one.
            if (appMode != null)
            {
                this.appMode = appMode;
            }

            MSTOrgCredentialsManager.enrollDeviceWithToken(contextWeakReference.get(), sdkToken, this);
        } else {
            Log.e(TAG, "Empty SDK Token");
        }
    }

    /**
     * Needs orgData, which onReceivedSecret sets just before calling this; synchronized with
     * reconnect on the same instance.
     */
    private synchronized void connect(MSTCentralManagerListener mstCentralManagerListener, AppMode appMode)
    {
        if (mstCentralManager == null)
        {
            mstCentralManager = new MSTCentralManager(contextWeakReference.get(), orgData.getOrgId(), orgData.getSdkSecret());

            mstCentralManager.setMSTCentralManagerListener(mstCentralManagerListener);

            mstCentralManager.setEnvironment(Utils.getEnvironment(envType));

            // Set default options for the requested app mode
            if (appMode.equals(AppMode.FOREGROUND))
            {
                // Goes through setAppModeParams, which also records the mode before passing the
                // params to the new manager.
                setAppModeParams(new AppModeParams(AppMode.FOREGROUND, BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY, true, 0.5, 15.0));
            } else {
                setAppModeParams(new AppModeParams(AppMode.BACKGROUND, BatteryUsage.LOW_BATTERY_USAGE_LOW_ACCURACY, true, 0.5, 15.0));
            }

            // Disable location for Marvis only
            mstCentralManager.disableLocation();

            if (!isMarvisEnabled)
            {
                mstCentralManager.disableMarvis();
            }

            // Uses the config's values when one was given, otherwise the same fallback numbers
            // that reconnect uses.
            if (marvisConfig != null)
            {
                mstCentralManager.setMarvisSendInterval(marvisConfig.getSendInterval());
                mstCentralManager.setMarvisPassiveTestInterval(marvisConfig.getPassiveTestInterval());
                mstCentralManager.setMarvisMaxSavedResultsSizeInKB(marvisConfig.getMaxSavedResultSize());
            } else {
                // defaults
                mstCentralManager.setMarvisSendInterval(30000);
                mstCentralManager.setMarvisPassiveTestInterval(1000);
                mstCentralManager.setMarvisMaxSavedResultsSizeInKB(1024L);
            }

            // Start MistSDK
            mstCentralManager.start();
        }

        else {
            // An existing manager keeps its org credentials and environment; only the listener and
            // Marvis settings are applied again.
            reconnect();
        }
    }

    /**
     * Keeps the instance, so the next connect goes to reconnect.
     */
    public void disconnect()
    {
        if(mstCentralManager != null)
        {
            mstCentralManager.stop();
        }
    }

    /**
     * Clearing the field makes the next connect build a new MSTCentralManager from the current
     * orgData.
     */
    public void destroy()
    {
        if(mstCentralManager != null)
        {
            mstCentralManager.stop();
            mstCentralManager = null;
        }
    }

    private synchronized void reconnect()
    {
        if (mstCentralManager != null)
        {
            // Stopped first, so the settings below are applied before start runs again.
            disconnect();
            mstCentralManager.setMSTCentralManagerListener(mstCentralManagerListener);

            if (!isMarvisEnabled)
            {
                mstCentralManager.disableMarvis();
            }

            mstCentralManager.disableLocation();

            if (marvisConfig != null)
            {
                mstCentralManager.setMarvisSendInterval(marvisConfig.getSendInterval());
                mstCentralManager.setMarvisPassiveTestInterval(marvisConfig.getPassiveTestInterval());
                mstCentralManager.setMarvisMaxSavedResultsSizeInKB(marvisConfig.getMaxSavedResultSize());
            } else {
                // defaults
                mstCentralManager.setMarvisSendInterval(30000);
                mstCentralManager.setMarvisPassiveTestInterval(1000);
                mstCentralManager.setMarvisMaxSavedResultsSizeInKB(1024L);
            }

            // start MistSdk
            mstCentralManager.start();
        }
    }

    public MSTCentralManager getMstCentralManager()
    {
        return mstCentralManager;
    }

    /**
     * With no manager yet, only the mode is recorded; connect later applies fixed params for that
     * mode instead of these.
     */
    public void setAppModeParams(AppModeParams appModeParams)
    {
        if (appModeParams != null)
        {
            appMode = appModeParams.getAppMode();
        }

        if (mstCentralManager != null)
        {
            mstCentralManager.setAppMode(appModeParams);
        }
    }

    @Override
    public void onReceivedSecret(String orgName, String orgID, String sdkSecret, String exception, String envType)
    {
        // An empty secret or org ID counts as failure: any exception text is shown as a toast and
        // no connection is made.
        if (TextUtils.isEmpty(sdkSecret) || TextUtils.isEmpty(orgID))
        {
            if (!Utils.isEmptyString(exception))
            {
                Toast.makeText(contextWeakReference.get(), exception, Toast.LENGTH_SHORT).show();
            }
        } else {
            saveConfig(orgName, orgID, sdkSecret, envType);

            // Uses the listener and mode that init stored.
            connect(mstCentralManagerListener, appMode);
        }
    }

    /**
     * Supplies the org ID and secret to the MSTCentralManager constructor in connect.
     */
    private void saveConfig(String orgName, String orgID, String sdkSecret, String envType)
    {
        orgData = new OrgData(orgName, orgID, sdkSecret, envType);
    }
}
