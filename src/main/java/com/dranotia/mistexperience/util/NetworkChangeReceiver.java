/*
 * On each broadcast it receives, this receiver checks whether Wi-Fi or mobile data is connected
 * and passes the answer to onConnectionResult. That method has an empty body here and can be
 * overridden. The intent's contents are not used.
 */
package com.dranotia.mistexperience.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    private static final String TAG = NetworkChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent)
    {

        if(!checkInternetConnectivity(context)) {
            onConnectionResult(false);
        }
        else {
            onConnectionResult(true);
        }
    }

    //check for internet connectivity
    private boolean checkInternetConnectivity(Context context) {
        boolean isConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo networkInfoMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ((networkInfoWifi != null && networkInfoWifi.isAvailable() && networkInfoWifi.isConnected()) ||
                    (networkInfoMobile != null && networkInfoMobile.isAvailable() && networkInfoMobile.isConnected())) {
                isConnected = true;
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
            isConnected = false;
        }

        return isConnected;
    }


    /**
     * Called from onReceive, which Android runs on the main thread by default, so any work added
     * here should be short.
     */
    public void onConnectionResult(final boolean isConnected) {
    }
}
