/*
 * Keeps one process-wide manager that owns the IndoorLocationManager and the callbacks given to
 * it. Setters store each callback, so a location manager created later gets it, and they also pass
 * it at once to one that already exists. init checks the token and calls connect, which on the
 * first call builds and starts the location manager with the stored callbacks; on later calls it
 * restarts the existing one through reconnect. destroy stops and drops everything, including the
 * shared instance, so the next newInstance starts fresh.
 */
package com.dranotia.mstwayfindingkit.maps;

import android.content.Context;
import android.util.Log;

import com.zentario.jmapandroidsdk.components.Floor;
import com.dranotia.android.BatteryUsage;
import com.dranotia.android.ErrorType;
import com.dranotia.android.IndoorLocationCallback;
import com.dranotia.android.IndoorLocationManager;
import com.dranotia.android.MapsListCallback;
import com.dranotia.android.VirtualBeaconCallback;
import com.dranotia.android.ZoneCallback;
import com.dranotia.mstwayfindingkit.listeners.MSTZentarioWayfindingListener;
import com.dranotia.mstwayfindingkit.listeners.MSTWayfindingListener;

import java.lang.ref.WeakReference;

public class MistManager {

  private static final String TAG = MistManager.class.getSimpleName();
  /**
   * Replaced on every newInstance call, even when the existing manager is returned, so connect
   * uses the most recent context.
   */
  private static WeakReference<Context> contextWeakReference;
  private static MistManager mistManager;
  private IndoorLocationManager indoorLocationManager;
  private IndoorLocationCallback indoorLocationCallback;
  private String sdkToken;
  private BatteryUsage batteryUsage;
  private VirtualBeaconCallback virtualBeaconCallback;
  private ZoneCallback zoneCallback;
  private MapsListCallback mapsListCallback;
  private MSTWayfindingListener mstWayfindingListener;
  private MSTZentarioWayfindingListener mstZentarioWayfindingListener;


  private MistManager() {
  }

  /**
   * After this, the next newInstance builds a new manager, and init must be called again before
   * location updates resume.
   */
  public void destroy(){
    if(indoorLocationManager != null) {
      indoorLocationManager.stop();
      indoorLocationManager = null;
    }
    indoorLocationCallback = null;
    virtualBeaconCallback = null;
    zoneCallback = null;
    mapsListCallback = null;
    mstWayfindingListener = null;
    mstZentarioWayfindingListener = null;
    if(contextWeakReference != null) {
      contextWeakReference = null;
    }
    mistManager = null;
  }

  public static MistManager newInstance(Context _context) {
    contextWeakReference = new WeakReference<>(_context);
    if (mistManager == null) {
      mistManager = new MistManager();
    }
    return mistManager;
  }

  /**
   * The callback is stored before connecting so that reconnect, which restarts with the stored
   * callback, uses the new one too. A null or empty token starts nothing and reports invalidToken
   * only if a wayfinding listener was set.
   */
  public void init(final String sdkToken, IndoorLocationCallback locationManagerListener) {
    if (sdkToken != null && !sdkToken.isEmpty()) {
      this.sdkToken = sdkToken;
      this.indoorLocationCallback = locationManagerListener;
      connect(locationManagerListener,sdkToken);
    } else {
      Log.e(TAG, "Empty SDK Token");
      if(mstWayfindingListener != null) {
        mstWayfindingListener.onError(ErrorType.invalidToken,"Empty SDK Token");
      }
    }
  }

  /**
   * Synchronized on the shared instance, so two init calls cannot both create a location manager.
   * The context comes from the weak reference set by the latest newInstance.
   */
  private synchronized void connect(IndoorLocationCallback locationManagerListener,String sdkToken) {
    if (indoorLocationManager == null) {
      indoorLocationManager = IndoorLocationManager.getInstance(contextWeakReference.get(), sdkToken);
      indoorLocationManager.setZoneCallback(zoneCallback);
      indoorLocationManager.setVirtualBeaconCallback(virtualBeaconCallback);
      indoorLocationManager.setMapsListCallback(mapsListCallback);
      if (batteryUsage != null) {
        indoorLocationManager.setBatteryUsage(batteryUsage);
      }
            indoorLocationManager.start(locationManagerListener);
    } else {
      reconnect();
    }
  }

  /**
   * Stops updates but keeps the location manager, so the next init takes the reconnect path.
   */
  public void disconnect() {
    if (indoorLocationManager != null) {
      indoorLocationManager.stop();
    }
  }

  /**
   * Stops first, then applies every stored callback and the battery setting again before starting
   * with the stored location callback.
   */
  private synchronized void reconnect(){
    if(indoorLocationManager != null) {
      disconnect();
      indoorLocationManager.setZoneCallback(zoneCallback);
      indoorLocationManager.setVirtualBeaconCallback(virtualBeaconCallback);
      indoorLocationManager.setMapsListCallback(mapsListCallback);
      if (batteryUsage != null) {
        indoorLocationManager.setBatteryUsage(batteryUsage);
      }
      Log.d(TAG, "DebugLog: MistManager.reconnect()");
      indoorLocationManager.start(indoorLocationCallback);
    }
  }

  public IndoorLocationManager getIndoorLocationManager(){
    return indoorLocationManager;
  }

  /**
   * A null value is ignored, and the previous setting is kept.
   */
  public void setBatteryUsage(BatteryUsage batteryUsage) {
    if (batteryUsage != null) {
      this.batteryUsage = batteryUsage;
    }
    if (indoorLocationManager != null && batteryUsage != null) {
      indoorLocationManager.setBatteryUsage(batteryUsage);
    }
  }

  public void setVirtualBeaconCallback(VirtualBeaconCallback virtualBeaconCallback) {
    this.virtualBeaconCallback = virtualBeaconCallback;
    if (indoorLocationManager != null) {
      indoorLocationManager.setVirtualBeaconCallback(virtualBeaconCallback);
    }
  }

  public void setZoneCallback(ZoneCallback zoneCallback) {
    this.zoneCallback = zoneCallback;
    if (indoorLocationManager != null) {
      indoorLocationManager.setZoneCallback(zoneCallback);
    }
  }

  public void setAdvanceMapCallback(MapsListCallback mapsListCallback) {
    this.mapsListCallback = mapsListCallback;
    if (indoorLocationManager != null) {
      indoorLocationManager.setMapsListCallback(mapsListCallback);
    }
  }

   void setMstWayfindingListener(MSTWayfindingListener mstWayfindingListener) {
    this.mstWayfindingListener = mstWayfindingListener;
  }

  /**
   * Stores the same object in both fields, because the Zentario listener is also used as the
   * general wayfinding listener.
   */
  void setMstZentarioWayfindingListener(MSTZentarioWayfindingListener mstWayfindingListener) {
    this.mstWayfindingListener = mstWayfindingListener;
    this.mstZentarioWayfindingListener = mstWayfindingListener;
  }

  /**
   * Forwarded only when a Zentario listener was set; setMstWayfindingListener alone does not set
   * one.
   */
  void onLevelChange(Floor oldFloor, Floor newFloor) {
    if(mstZentarioWayfindingListener != null) {
      mstZentarioWayfindingListener.onLevelChange(oldFloor, newFloor);
    }
  }
}
