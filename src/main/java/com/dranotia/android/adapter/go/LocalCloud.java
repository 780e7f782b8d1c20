/*
 * Forwards JSON to the native Mobile bindings as the bytes of its text, encoded in the platform
 * default charset, and keeps one lazily created shared instance. The store methods return false
 * for an empty array without calling Mobile, and insert and storeEpResponse silently skip an empty
 * object. getDrEstimates turns a null native result into an empty JSONObject.
 */
package com.dranotia.android.adapter.go;

import com.dranotia.android.logging.MistLog;

import mobile.Mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalCloud {
  private static String tag = "LocalCloud";
  private static LocalCloud _lC = null;

  /**
   * Returns Mobile's result for a non-empty array and false for an empty one.
   */
  public boolean storeSiteDevices(JSONArray data) {
    if (data.length() > 0)
      return Mobile.storeSiteDevices(data.toString().getBytes());
    else
      return false;
  }

  public boolean storeMapInfo(JSONArray data) {
    if (data.length() > 0)
      return Mobile.storeMapInfo(data.toString().getBytes());
    else
      return false;
  }

  public void setUseLE(boolean status) {
    Mobile.setUseLE(status);
  }

  public void initializeDR() {
    Mobile.initializeDR();
  }

  public void insert(JSONObject data) {
    if (data.length() > 0) {
      Mobile.insert(data.toString().getBytes());
    }
  }

  public void storeEpResponse(JSONObject data, long key) {
    if (data.length() > 0) {
      Mobile.storeEpResponse(data.toString().getBytes(), key);
    }
  }

  public String getMapId(JSONObject data) {
    return Mobile.getMapId(data.toString().getBytes());
  }

  public JSONObject getDrEstimates(JSONObject data) throws JSONException {
    // A non-null result that is not valid JSON makes the JSONObject constructor throw
    // JSONException to the caller.
    byte[] resp = Mobile.getLocationEstimate(data.toString().getBytes());

    if (resp != null) {
      System.out.println(resp);
      return new JSONObject(new String(resp));
    } else {
      return new JSONObject(); // Empty JSON object
    }
  }

  /**
   * Any exception from the native call is logged at debug level and reported as no motion.
   */
  public boolean detectMotion() {
    try {
      return Mobile.detectMotion();
    } catch (Exception e) {
      MistLog.d(tag, "exception in creating motion dection request: "
          + e.toString());
      return false;
    }
  }

  private LocalCloud() {
  }

  /**
   * Created on the first call, and every later call returns that same instance.
   */
  public static LocalCloud getInstance() {
    if (_lC == null) {
      _lC = new LocalCloud();
    }
    return _lC;
  }

  /**
   * Returns a fixed string rather than asking the Mobile library.
   */
  public String getDRVersion() {
    return "78a911d4619697af26e0b3a938abac47c5e2fbc3";
  }
}
