package com.dranotia.android;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dranotia.android.logging.MistLog;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the "key: value" device info text from the AP over plain HTTP and stores the reported
 * client MAC. Only params[0] is used.
 */
class MistDeviceInfoAsyncTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "MistDeviceInfoAsyncTask";

    //AP response keys
    private static final String AP_RESPONSE_AP_NAME_KEY = "AP Name";
    private static final String AP_RESPONSE_AP_MAC_KEY = "AP MAC";
    private static final String AP_RESPONSE_AP_MODEL_KEY = "AP Model";
    private static final String AP_RESPONSE_AP_FIRMWARE_KEY = "AP FW";
    private static final String AP_RESPONSE_CLIENT_MAC_KEY = "Client MAC";
    private static final String AP_RESPONSE_CLIENT_IP_KEY = "Client IP";
    private static final String AP_RESPONSE_CLIENT_USER_AGENT_KEY = "Client UA";

    //Context to store infos
    private WeakReference<Context> contextWeakReference;

    public MistDeviceInfoAsyncTask(Context context) {
        contextWeakReference = new WeakReference<>(context);
    }

    @SuppressWarnings("SameParameterValue")
    @Override
    protected String doInBackground(String... params) {
        // Null is returned for both non-200 responses and IO failures, which onPostExecute treats
        // as a failed fetch.
        String responseBody = null;
        try {
            //Create the HTTP HttpGET object.
            HttpGet request = new HttpGet(params[0]);

            //Create the client to handle the HTTP request.
            HttpClient client = new DefaultHttpClient();

            //Execute the HTTP request.
            HttpResponse response = client.execute(request);

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {//the request is executed successfully
                if (MSTCentralManager.INFO) MistLog.i(TAG, "Successfully fetched device info from AP");
                responseBody = EntityUtils.toString(response.getEntity());
            } else {
                if (MSTCentralManager.ERROR) MistLog.e(TAG, "Unsuccessfully HTTP GET of device info from AP: status code = "
                        + statusCode);
                // On a non-200 response the failure is saved here and again in onPostExecute,
                // because the result is null.
                if (contextWeakReference != null && contextWeakReference.get() != null) {
                    //Save the unsuccessful last get mac, so that we can try again later
                    MistDeviceInfoManager.saveLastGetMACSuccess(contextWeakReference.get(), false);
                }
            }
        } catch (IOException ex) {
            if (MSTCentralManager.INFO) MistLog.i(TAG, "The optional, additional AP info is not available " +
                    "(" + MistDeviceInfoManager.MIST_AP_DEVICE_INFO_DOMAIN + ")");
            if (contextWeakReference != null && contextWeakReference.get() != null) {
                //Save the unsuccessful last get mac, so that we can try again later
                MistDeviceInfoManager.saveLastGetMACSuccess(contextWeakReference.get(), false);
            }
        }
        return responseBody;
    }

    /**
     * Runs on the UI thread with the body returned by doInBackground.
     */
    @Override
    protected void onPostExecute(String apResponse) {
        //The AP is expected to respond in the following format.  Each line
        //corresponds to a key/value pair, with the key and value separated
        //by a colon.
        //
        // AP Name: <apname>
        // AP MAC: <mac>
        // AP Model: <model>
        // AP FW: <firmware>
        // Client MAC: <client mac>
        // Client IP: <IPv4 or IPvX IP Address>
        // Client UA: <Client User Agent String>

        if (apResponse != null && !apResponse.equals("")) {
            String[] lines = apResponse.split("\\r?\\n");
            for (String line : lines) {
                if (!line.equals("")) {
                    // The split is on the first colon only, so any value containing ':' (such as a
                    // MAC written with colons, or an IPv6 address) is kept whole.
                    String[] keyValPair = line.split(":", 2);

                    if (keyValPair.length != 2) {
                        if (MSTCentralManager.ERROR) MistLog.e(TAG, "DERROR:Unexpected AP response name/value pair for line '" +
                                line + "'");
                        Log.d(TAG, "DebugLog: DERROR:Unexpected AP response name/value pair for line '" +
                                line + "'");
                    } else {
                        String key = keyValPair[0].trim();
                        String value = keyValPair[1].trim();

                        switch (key) {
                            case AP_RESPONSE_AP_NAME_KEY:
                                //We are ignoring this information at the current time
                                break;
                            case AP_RESPONSE_AP_MAC_KEY:
                                //We are ignoring this information at the current time
                                break;
                            case AP_RESPONSE_AP_MODEL_KEY:
                                //We are ignoring this information at the current time
                                break;
                            case AP_RESPONSE_AP_FIRMWARE_KEY:
                                //We are ignoring this information at the current time
                                break;
                            case AP_RESPONSE_CLIENT_MAC_KEY:
                                // The lowercased copy is only logged. The value is stored with its
                                // original case.
                                String modifiedMACAddress = value.toLowerCase();
                                if (MSTCentralManager.INFO) {
                                    MistLog.i(TAG, "Locally storing client MAC address '" + modifiedMACAddress + "' fetched from AP");
                                }
                                Log.d(TAG, "DebugLog: Locally storing client MAC address '" + modifiedMACAddress + "' fetched from AP");
                                if (contextWeakReference != null && contextWeakReference.get() != null) {
                                    MistDeviceInfoManager.saveClientMAC(contextWeakReference.get(),value);
                                    Log.d(TAG, "DebugLog: MAC Updated to : ("+value+")");
                                    // Success is recorded only when a client MAC line is parsed. A
                                    // 200 response without one leaves the previous flag unchanged.
                                    MistDeviceInfoManager.saveLastGetMACSuccess(contextWeakReference.get(), true);
                                }
                                break;
                            case AP_RESPONSE_CLIENT_IP_KEY:
                                //We are ignoring this information at the current time
                                break;
                            case AP_RESPONSE_CLIENT_USER_AGENT_KEY:
                                //We are ignoring this information at the current time
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } else {
            if (MSTCentralManager.INFO) MistLog.i(TAG, "Invalid device info data returned by the AP; skipping");
            if (contextWeakReference != null && contextWeakReference.get() != null) {
                //Save the unsuccessful last get mac, so that we can try again later
                MistDeviceInfoManager.saveLastGetMACSuccess(contextWeakReference.get(), false);
            }
        }
    }
}
