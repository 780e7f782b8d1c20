/*
 * Wraps one IndoorLocationManager in a static singleton and starts it with an SDK token and
 * callbacks for location and virtual beacons. Each newInstance call replaces the weakly held
 * context. init checks the token, stores the callbacks and connects: it creates the manager on
 * first use and restarts the existing one after that. disconnect stops updates but keeps the
 * manager, while destroy stops it and drops it, so the next init builds a fresh one.
 */
package com.dranotia.mistexperience.pokemist;

import android.content.Context;
import android.widget.Toast;

import com.dranotia.android.BatteryUsage;
import com.dranotia.android.IndoorLocationCallback;
import com.dranotia.android.IndoorLocationManager;
import com.dranotia.android.VirtualBeaconCallback;

import java.lang.ref.WeakReference;

class MistManager {

    private IndoorLocationCallback indoorLocationCallback;
    private VirtualBeaconCallback virtualBeaconCallback;
    private String envType;
    /**
     * Held weakly, so get() may return null once the context is garbage collected. The Toast and
     * getInstance calls receive whatever get() returns.
     */
    private static WeakReference<Context> contextWeakReference;
    private String sdkToken;
    private static MistManager mistManager;
    private IndoorLocationManager indoorLocationManager;

    private MistManager() {
    }

    static MistManager newInstance(Context context) {
        contextWeakReference = new WeakReference<>(context);
        if (mistManager == null) {
            mistManager = new MistManager();
        }
        return mistManager;
    }

    void init(String sdkTokenParam, IndoorLocationCallback indoorLocationCallback, VirtualBeaconCallback virtualBeaconCallback) {

        if (sdkTokenParam != null && !sdkTokenParam.isEmpty()) {

            this.sdkToken = sdkTokenParam;
            // envType is the token's first character as a String. An empty token never gets here
            // because of the check above.
            envType = String.valueOf(sdkToken.charAt(0));
            this.indoorLocationCallback = indoorLocationCallback;
            this.virtualBeaconCallback = virtualBeaconCallback;
            connect(indoorLocationCallback, virtualBeaconCallback, sdkTokenParam);
        } else {
            Toast.makeText(contextWeakReference.get(), "Empty SDK Token", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If the manager already exists, the sdkToken passed here is ignored. reconnect then restarts
     * the manager with the callback fields that init has just updated.
     */
    private synchronized void connect(IndoorLocationCallback indoorLocationCallback, VirtualBeaconCallback virtualBeaconCallback, String sdkToken) {

        if (indoorLocationManager == null) {

            indoorLocationManager = IndoorLocationManager.getInstance(contextWeakReference.get(), sdkToken);
            indoorLocationManager.setVirtualBeaconCallback(virtualBeaconCallback);
            indoorLocationManager.start(indoorLocationCallback);
        } else
            reconnect();
    }

    void disconnect() {
        if (indoorLocationManager != null) indoorLocationManager.stop();
    }

    void destroy() {
        if (indoorLocationManager != null) {
            indoorLocationManager.stop();
            indoorLocationManager = null;
        }
    }

    /**
     * Stops the current session, then starts it again with whatever callbacks are stored in the
     * fields at this point.
     */
    private synchronized void reconnect() {

        if (indoorLocationManager != null) {
            disconnect();
            indoorLocationManager.setVirtualBeaconCallback(virtualBeaconCallback);
            indoorLocationManager.start(indoorLocationCallback);
        }
    }

    void setBatteryUsage(BatteryUsage batteryUsage) {
        if (indoorLocationManager != null) indoorLocationManager.setBatteryUsage(batteryUsage);
    }
}
