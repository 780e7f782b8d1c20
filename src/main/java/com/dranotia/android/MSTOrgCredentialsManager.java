/*
 * Enrolls a device by sending a token to a cloud verify endpoint and returns the result through a
 * callback. The token's first character picks the host from a fixed map. The device ID is posted
 * as JSON on an AsyncTask background thread, and the reply is parsed on the main thread into
 * either credentials or an error text. The callback and a weak context are static, so each
 * enrollment call replaces the earlier ones, and a pending task reports to whichever callback is
 * current.
 */
package com.dranotia.android;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.dranotia.android.http.Request;
import com.dranotia.android.http.Response;
import com.dranotia.android.http.UrlConnectionHttpHandler;
import com.dranotia.android.logging.MistLog;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MSTOrgCredentialsManager {
    private static final String TAG = MSTOrgCredentialsManager.class.getSimpleName();
    private static MSTOrgCredentialsCallback mstOrgCredentialsCallback;
    private static WeakReference<Context> contextWeakReference;
    /**
     * Maps an environment letter to an API host; S and D share a host, and G and g differ only by
     * case.
     */
    private static final Map<String, String> envHost;
    static {
        Map<String, String> tempMap = new HashMap<>();
        tempMap.put("P", "api.cloud.example");
        tempMap.put("S", "api.staging.example");
        tempMap.put("D", "api.staging.example");
        tempMap.put("E", "api.eu.cloud.example");
        tempMap.put("G", "api.gc1.cloud.example");
        tempMap.put("g", "api.gc1.staging.example");
        tempMap.put("M", "api.ac2.cloud.example");
        tempMap.put("C", "api.gc2.cloud.example");
        envHost = Collections.unmodifiableMap(tempMap);
    }


    /**
     * The context and callback must be stored before executeTask, because postMessage reads the
     * context on the background thread.
     */
    public static void enrollDeviceWithToken(Context context, String secretToken, MSTOrgCredentialsCallback mstOrgCredentialsCallback) {
        contextWeakReference = new WeakReference<>(context);
        MSTOrgCredentialsManager.mstOrgCredentialsCallback = mstOrgCredentialsCallback;
        executeTask(secretToken);
    }

    private static void executeTask(String secretToken) {
        // A null or empty token returns silently, with no callback.
        if (TextUtils.isEmpty(secretToken)) return;
        // The first character of the token selects the cloud environment.
        String envType = String.valueOf(secretToken.charAt(0));

        // For example, token E123 selects the eu cloud host and envType E; a letter missing from
        // the map yields a null host, which String.format writes as the text null.
        String[] path = {String.format("https://%1s/api/v1/mobile/verify/%2s", getCloudHost(envType), secretToken), envType};
        MistLog.v(TAG, "Secret Token received");
        new HttpAsyncTask().execute(path);
    }

    /**
     * Sets the same static fields as the static enrollDeviceWithToken, so instances share state
     * with it.
     */
    @Deprecated
    public MSTOrgCredentialsManager(Application application, MSTOrgCredentialsCallback mstOrgCredentialsCallback) {
        contextWeakReference = new WeakReference<>(application.getApplicationContext());
        MSTOrgCredentialsManager.mstOrgCredentialsCallback = mstOrgCredentialsCallback;
    }

    @Deprecated
    public void enrollDeviceWithToken(String secretToken) {
        executeTask(secretToken);
    }



    private MSTOrgCredentialsManager() {
    }



    private static class HttpAsyncTask extends AsyncTask<String, Void, String[]> {
        @Override
        protected String[] doInBackground(String... strings) {
            return postMessage(strings);
        }

        @Override
        protected void onPostExecute(String[] strings) {
            // Success needs secret, org_id and name together. Every non-success reply built by
            // postMessage carries details, so failures reach the second branch, and valid JSON
            // with neither shape is passed on raw as the error.
            try {
                JSONObject jsonObject = new JSONObject(strings[0]);
                if (jsonObject.has("secret") && jsonObject.has("org_id") && jsonObject.has("name")
                        && mstOrgCredentialsCallback != null) {
                    // Arguments are passed as name, org_id, secret, so org_id arrives as the
                    // callback's viewableUUID.
                    mstOrgCredentialsCallback.onReceivedSecret(jsonObject.getString("name"), jsonObject.getString("org_id"), jsonObject.getString("secret"), null,strings[1]);
                } else if (jsonObject.has("details") && mstOrgCredentialsCallback != null) {
                    mstOrgCredentialsCallback.onReceivedSecret(null, null, null, jsonObject.optString("details"),strings[1]);
                } else if (mstOrgCredentialsCallback != null) {
                    mstOrgCredentialsCallback.onReceivedSecret(null, null, null, strings[0],strings[1]);
                }
            } catch (JSONException jsonException) {
                if (mstOrgCredentialsCallback != null) {
                    mstOrgCredentialsCallback.onReceivedSecret(null, null, null, "JSONException while Parsing Response",strings[1]);
                }
                Log.e(TAG, "JSONException while Parsing Response"+strings[1]);
            }
        }
    }


    private static String[] postMessage(String[] host) {
        // Both slots are filled on every path, with envType kept in slot 1, so onPostExecute can
        // always read strings[1].
        String[] response = new String[2];
        try {
            Map<String, String> deviceMap = new HashMap<>();
            deviceMap.put("device_id", MistIDGenerator.getMistUUID(contextWeakReference.get()));
            JSONObject postData = new JSONObject(deviceMap);

            URL url = new URL(host[0]);
            Request request = new Request(url, "POST", postData.toString().getBytes(), null);

            UrlConnectionHttpHandler urlConnectionHttpHandler = new UrlConnectionHttpHandler();
            Response serverResponse = urlConnectionHttpHandler.execute(request);

            if (serverResponse.isSuccess()) {
                response[0] = serverResponse.body;
                response[1] = host[1];
            } else {
                response[0] = "{\"details\" : \"Request failed\"}";
                response[1] = host[1];
            }
        } catch (Exception e) {
            response[0] = "{\"details\" : \"Exception while creating request,might be invalid token\"}";
            response[1] = host[1];
        }
        return response;
    }

    private static String getCloudHost(String envType) {
       return (envHost.get(envType));
    }


}
