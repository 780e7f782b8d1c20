/*
 * Shows an indoor map in a WebView and drives it from map and location events. onMapUpdated loads
 * the map page for the first map that has Micello data, and for later maps asks the page to switch
 * floor. onRelativeLocationUpdated converts each relative point to a LatLng and sends it to the
 * page. Every command to the page is a "javascript:" URL passed to loadUrl on the WebView's
 * thread. The page answers through JavaScriptHandler, registered as "Android"; its
 * "maplevelupdated" message sets isMapLevelUpdated, which decides whether a position is drawn as a
 * blue dot or only panned to.
 */
package com.dranotia.mstwayfindingkit.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.Micello;
import com.dranotia.android.MistPoint;
import com.dranotia.mstwayfindingkit.R;
import com.dranotia.mstwayfindingkit.listeners.MSTWayfindingListener;
import com.dranotia.mstwayfindingkit.model.MicelloData;
import com.dranotia.mstwayfindingkit.utils.Utils;

import java.util.ArrayList;

public class MicelloMap extends BaseMapFragment {

  public static final String TAG = MicelloMap.class.getSimpleName();
  /**
   * Stays false from each changeFloorLevel call until the page reports "maplevelupdated"; while it
   * is false, location updates only pan the map instead of drawing the blue dot.
   */
  private boolean isMapLevelUpdated = false;
  Handler handler;
  private WebViewClient webViewClient;
  /**
   * Micello section of the latest map from onMapUpdated; location conversion reads it, and it is
   * reused when a failed page load is retried.
   */
  Micello micelloData;
  WebView webView;
  FrameLayout mFLProgressBar;
  MistPoint currentMstPoint;
  /**
   * Written on the UI thread once the page URL is queued and read in onMapUpdated, hence volatile.
   * Once it is true, later maps change floor in the loaded page instead of reloading it.
   */
  volatile boolean isMapLoaded;
  double deviceHeading;

  public MicelloMap() {
  }

  public static MicelloMap newInstance(String sdkToken) {
    MicelloMap micelloMap = new MicelloMap();
    Bundle args = new Bundle();
    args.putCharSequence("sdkToken", sdkToken);
    micelloMap.setArguments(args);
    return micelloMap;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handler = new Handler(Looper.getMainLooper());
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_micello_map, container, false);
    initViews(view);
    return view;
  }

  private void initViews(View view) {
    if (view != null) {
      webView = view.findViewById(R.id.webView);
      mFLProgressBar = view.findViewById(R.id.fl_progress_bar);
    }
  }

  @SuppressLint("SetJavaScriptEnabled") private void setWebViewClient(WebView _webView) {
    _webView.setWebViewClient(webViewClient);
  }

  /**
   * The boolean is formatted by %s as the bare word, e.g.
   * javascript:setInternetReachabilityFlag(true).
   */
  private void updateInternetFlag(final boolean flag) {
    if (webView != null) {
      webView.post(new Runnable() {
        @Override public void run() {
          String strFunctionName = String.format("javascript:setInternetReachabilityFlag(%1$s)",
              flag);
          webView.loadUrl(strFunctionName);
          setWebViewClient(webView);
        }
      });
    }
  }

  /**
   * Runs on the calling thread without posting and does not check webView, so callers must already
   * be on the WebView's thread with webView set; onRelativeLocationUpdated calls it only from a
   * posted runnable. Coordinates become quoted strings, e.g. 37.5 and -122.0 give map.panTo(new
   * L.LatLng("37.5","-122.0")).
   */
  private void panToLocation(final LatLng latLng) {
    String strFunctionName = String.format("javascript:map.panTo(new L.LatLng(\"%1$s\",\"%2$s\"))",
        latLng.latitude, latLng.longitude);
    webView.loadUrl(strFunctionName);
    setWebViewClient(webView);
  }

  @Override public void onRelativeLocationUpdated(MistPoint relativeLocation) {
    super.onRelativeLocationUpdated(relativeLocation);
    try {
      if (relativeLocation != null) {
        // Stored before conversion, so the last point received is kept even if conversion gives
        // null.
        currentMstPoint = relativeLocation;
        Log.d(TAG, relativeLocation.toString() + " " + relativeLocation.getHeading());
        // Converts with the Micello data of the latest map and ppm; a null result skips drawing
        // and the connectivity update.
        final LatLng latLng = Utils.convertLatLng(relativeLocation, micelloData, ppm);
        if (latLng != null && webView != null) {
          webView.post(new Runnable() {
            @Override public void run() {
              // Before the page confirms the floor, a point only moves the view; afterwards it is
              // drawn. showBlueDot and updateInternetFlag each post again, so they run after this
              // runnable ends.
              if (isMapLevelUpdated) {
                showBlueDot(micelloData, latLng);
              } else {
                panToLocation(latLng);
              }
              // Connectivity is checked on every location update, so the page's flag can change at
              // most one update late.
              updateInternetFlag(checkInternetConnectivity(getContext()));
            }
          });
        }
      } else {
        Log.d(TAG, "relativeLocation is null");
      }
    } catch (Exception e) {
      Log.e(TAG, "Exception in onRelativeLocationUpdated with msg" + e.getMessage());
    }
  }

  @Override public void onMapUpdated(com.dranotia.android.MistMap mistMap) {
    super.onMapUpdated(mistMap);
    try {
      Log.d(TAG, "onMapUpdated" + ((mistMap != null) ? mistMap.getName() : "Got null as map"));
      if (mistMap != null) {
        currentMapId = mistMap.getId();
        micelloData = mistMap.getWayfinding().getMicello();
        if (micelloData != null) {
          // The drawing id is sent on every map update, whether or not the page has been loaded
          // yet.
          updateDID(micelloData.getDrawingId());
          // The first map with Micello data loads the page; later ones only ask the page to change
          // floor and recentre the dot.
          if (isMapLoaded) {
            changeFloorLevel(micelloData, MicelloData.ShouldChangeLevel.YES);
            setDotCenter();
          } else {
            loadMicelloMap(micelloData);
          }
        } else {
          Log.e(TAG, "micelloData is null");
        }
      }
    } catch(Exception e) {
      Log.e(TAG, "Exception in onMapUpdated with msg"+e.getMessage());
    }
  }

  private void updateDID(final String did) {
    if (webView != null && did != null) {
      webView.post(new Runnable() {
        @Override public void run() {
          // Uses the did argument captured when posted, so a later onMapUpdated cannot change
          // which id is sent.
          String strFunctionName =
              String.format("javascript:updateDID (\"%1$s\")", did);
          webView.loadUrl(strFunctionName);
          setWebViewClient(webView);
        }
      });
    }
  }

  @Override public void didReceivedAllMaps(ArrayList<com.dranotia.android.MistMap> arrayList) {

  }

  /**
   * Hides the progress overlay before checking data, so it is hidden even when nothing loads.
   * Without an attached activity nothing runs and isMapLoaded stays false, so the next
   * onMapUpdated tries again. The page's failure message also calls this to reload.
   */
  @SuppressLint("SetJavaScriptEnabled") private void loadMicelloMap(final Micello micelloData) {
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          try {
            mFLProgressBar.setVisibility(View.GONE);
            if (micelloData != null && webView != null) {
              webView.getSettings().setJavaScriptEnabled(true);
              // The page reports load status and level changes through this object, under the name
              // Android.
              webView.addJavascriptInterface(new JavaScriptHandler(), "Android");
              // The ids and key are inserted without URL encoding.
              String strFunctionName = String.format(
                  "%1$s/micellobeta.html?mapid=%2$s&levelid=%3$s&key=%4$s&did=%5$s&cs=false",
                  "https://indoor-maps.example",
                  micelloData.getMapId(), micelloData.getDefaultLevelId(), micelloData.getAccountKey()
                  , micelloData.getDrawingId());
              webView.loadUrl(strFunctionName);
              setWebViewClient(webView);
              // Set only after the URL is queued, so onMapUpdated keeps choosing the load path
              // until a load has been started.
              isMapLoaded = true;
            } else {
              Log.e(TAG, "Micello data is null");
            }
          }catch(Exception e){
            Log.e(TAG, "Exception occured with msg "+e.getMessage());
          }
        }
      });
    }
  }

  /**
   * The page callbacks call this 5000 ms after a successful load, or at once after a failed one.
   */
  public void clearTimeout() {
    if (webView != null) {
      webView.post(new Runnable() {
        @Override public void run() {
          webView.loadUrl("javascript:clearTimeoutFunction()");
        }
      });
    }
  }

  /**
   * Resets isMapLevelUpdated before the call, so location updates fall back to panning until the
   * page answers maplevelupdated. The drawing id, the default level id and the string from
   * shouldChangeLevel are each sent quoted.
   */
  private void changeFloorLevel(final Micello micello,
      final MicelloData.ShouldChangeLevel shouldChangeLevel) {
    if (webView != null && micello != null) {
      webView.post(new Runnable() {
        @Override public void run() {
          isMapLevelUpdated = false;
          String strFunctionName =
              String.format("javascript:changeFloorLevel (\"%1$s\",\"%2$s\",\"%3$s\")",
                  micello.getDrawingId(), micello.getDefaultLevelId(),
                  shouldChangeLevel.getIntStringValue());
          webView.loadUrl(strFunctionName);
          setWebViewClient(webView);
        }
      });
    }
  }

  /**
   * Loads the URL as given, so the caller must build the full javascript: string.
   */
  private void panToNewFloor(final String url) {
    if (webView != null) {
      webView.post(new Runnable() {
        @Override public void run() {
          webView.loadUrl(url);
          setWebViewClient(webView);
        }
      });
    }
  }

  /**
   * Draws the dot at the point on the map's default level; all three arguments are sent as quoted
   * strings.
   */
  private void showBlueDot(final Micello micello, final LatLng latLng) {
    if (webView != null && micello != null && latLng != null) {
      webView.post(new Runnable() {
        @Override public void run() {
          String strFunctionName = String.format("javascript:show_blueDot (\"%1$s\",\"%2$s\",\"%3$s\")",
              latLng.latitude, latLng.longitude, micello.getDefaultLevelId());
          webView.loadUrl(strFunctionName);
          setWebViewClient(webView);
        }
      });
    }
  }

  /**
   * Works like showBlueDot for the snapped position, but takes the level from
   * MicelloData.getDefault_level_id instead of Micello.
   */
  private void showSnapToPath(final MicelloData micelloData, final LatLng latLng) {
    if (webView != null && micelloData != null && latLng != null) {
      webView.post(new Runnable() {
        @Override public void run() {
          String strFunctionName = String.format("javascript:show_snaptoPath (\"%1$s\",\"%2$s\",\"%3$s\")",
              latLng.latitude, latLng.longitude, micelloData.getDefault_level_id());
          webView.loadUrl(strFunctionName);
          setWebViewClient(webView);
        }
      });
    }
  }

  /**
   * The angle string is passed unchanged inside quotes.
   */
  private void setBlueDotAngle(final String degree) {
    if (webView != null) {
      webView.post(new Runnable() {
        @Override public void run() {
          String strFunctionName = String.format("javascript:setBlueDotAngle (\"%1$s\")", degree);
          webView.loadUrl(strFunctionName);
          setWebViewClient(webView);
        }
      });
    }
  }

  public void removeBluedot() {
    if (webView != null) {
      webView.post(new Runnable() {
        @Override public void run() {
          webView.loadUrl("javascript:remove_bluedot ()");
        }
      });
    }
  }

  /**
   * onMapUpdated calls this after each floor change, so the view recentres on the dot.
   */
  public void setDotCenter() {
    if (webView != null) {
      webView.post(new Runnable() {
        @Override public void run() {
          webView.loadUrl("javascript:setDotCenter(true)");
          setWebViewClient(webView);
        }
      });
    }
  }

  public void removeSnapPosition() {
    if (webView != null) {
      webView.post(new Runnable() {
        @Override public void run() {
          webView.loadUrl("javascript:remove_snap_position()");
          setWebViewClient(webView);
        }
      });
    }
  }

  /**
   * Also hands the listener to the shared MistManager, so errors raised there, such as an empty
   * token in init, reach it. Without an attached activity, only the base class receives it.
   */
  @Override public void setMstWayfindingListener(MSTWayfindingListener mstWayfindingListener) {
    super.setMstWayfindingListener(mstWayfindingListener);
    if (getActivity() != null) {
      MistManager.newInstance(getActivity().getApplication())
          .setMstWayfindingListener(mstWayfindingListener);
    }
  }

  /**
   * WebView calls these methods on its own background thread, not the main thread, so anything
   * that touches views is posted or sent through runOnUiThread.
   */
  public class JavaScriptHandler {

    /**
     * Only logs the floor name the page reports.
     */
    @JavascriptInterface public void changeFloorName(String msg) {
      Log.v("JavaScriptHandler", "JavaScriptHandler" + msg);
    }

    @JavascriptInterface public void sendToAppToOpenDirectoryAndroid(String value, String info) {
      try {
        Log.v("JavaScriptHandler", "inside open directory");

        // Unknown values match no case and do nothing; a null value makes the switch throw, and
        // the catch below logs it.
        switch (value) {
          case "opendirectory":
            break;
          case "nearbydata":
            break;
          case "navigation-allowed":
            break;
          case "navigation-not-allowed":
            break;
          case "maploadsuccess":
            Log.v(TAG, "Micello map load status : maploadsuccess");
            // A failed load loads the page again; a loaded page stays.
            // Gives the page 5000 ms after a successful load before its timeout is cleared; on
            // failure it is cleared at once.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
              @Override public void run() {
                clearTimeout();
              }
            }, 5000);
            break;
          case "maploadfailederror":
            Log.v(TAG, "Micello map load status : maploadfailederror");
            // Reloads the page with the latest map data, then clears the page's timeout at once.
            loadMicelloMap(micelloData);
            clearTimeout();
            break;
          case "maplevelupdated":
            // Lets the next location update draw the blue dot instead of panning.
            isMapLevelUpdated = true;
            break;
        }
      } catch (Exception e) {
        Log.e(TAG, e.getMessage());
      }
    }

  }

  /**
   * Returns true when either the Wi-Fi or the mobile network is both available and connected; a
   * null context or any exception gives false.
   */
  @SuppressLint("WrongConstant") private boolean checkInternetConnectivity(Context context){
    boolean isInternetAvailable = false;
    if(context != null){
      try {
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = null;
        if (connectivityManager != null) {
          // 1 and 0 are the values of ConnectivityManager.TYPE_WIFI and TYPE_MOBILE.
          wifiInfo = connectivityManager.getNetworkInfo(1);
        }

        NetworkInfo mobileInfo = null;
        if (connectivityManager != null) {
          mobileInfo = connectivityManager.getNetworkInfo(0);
        }

        if ((wifiInfo != null && wifiInfo.isAvailable() && wifiInfo.isConnected()) || (
            mobileInfo != null && mobileInfo.isAvailable() && mobileInfo.isConnected())) {
          isInternetAvailable = true;
        }
      } catch (Exception e) {
        Log.e(TAG, " Exception in checkInternetConnectivity "+e.getMessage());
        isInternetAvailable = false;
      }
    }
    return isInternetAvailable;
  }
}
