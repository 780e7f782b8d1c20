/*
 * Fetches text resources over HTTP with an OAuth bearer token and keeps a file cache in internal
 * storage; it also offers a plain bitmap download. downloadUrl derives a cache file name from the
 * URL path and chooses between cache and network according to connectivity and preferNetwork.
 * Network work runs on a new thread in requestFromServer, which saves each 200 body to the cache
 * and serves the cached copy on 304. Results reach the caller only through the callback
 * interfaces: on the caller's thread for cache hits, and on the worker thread for network results.
 * Each network request posts start and success or failure analytics events to the default
 * EventBus.
 */
package com.zentario.jmapandroidsdk.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.zentario.jmapandroidsdk.analytics_kit.AnalyticsEvent;
import com.zentario.jmapandroidsdk.analytics_kit.Data;
import com.zentario.jmapandroidsdk.main.InternalStorage;
import com.zentario.jmapandroidsdk.oauth.OAuth2ClientManager;
import com.zentario.jmapandroidsdk.oauth.Token;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

public class HttpClient {

    /**
     * HTTP GET request to an external web server. Will call downloadUrl(Context context, final
     * String url, final DownloadCallbacks callbacks) with preferNetwork = true and will request for a new file
     * and update the cache if a network connection exists.
     *
     * @param url       Must include HTTP or HTTPS scheme.
     * @param callbacks DownloadCallbacks instance is called with the response status either onSuccess or onError.
     */
    public static void downloadUrl(Context context, final String url, final DownloadCallbacks callbacks) {
        downloadUrl(context, url, callbacks, true);
    }

    /**
     * Fetch the url content from the server either through a network request or
     * grabbing from the local cache.
     *
     * @param url       Must include HTTP or HTTPS scheme.
     * @param callbacks DownloadCallbacks instance is called with the response status either onSuccess or onError.
     */
    public static void downloadUrl(Context context, final String url, final DownloadCallbacks callbacks, boolean preferNetwork) {
        // With no callbacks there is no way to report anything, so the call only logs and returns.
        if (callbacks == null) {
            Log.e("JMap Error", "Callback cannot be null. Please pass a valid callback object and try again.");
            return;
        }

        // A null URL is reported before any cache name is derived, since the string operations
        // below need a value.
        if (url == null) {
            callbacks.onError("Invalid url or client ID. Please try again.");
            return;
        }

        // cache file name: url without scheme separator and host, other characters replaced by underscores
        final String fileName = url.replaceAll("://", "");
        final String domain = fileName.replace(fileName.split("/")[0], "");
        final String cacheFileName = domain.replaceAll("[^a-zA-Z0-9-]", "_");

        // With preferNetwork, a connected device always contacts the server and uses the cache
        // only for the conditional request. When offline, it falls back to the cache.
        if (preferNetwork) {
            if (isNetworkConnected(context)) {
                // From Network
                // SEQ 1: if cache file exists, check for last modified, yes -> replace existing cache, no -> save new cache
                // SEQ 2: if no cache and connection exists, fetchUrl from server
                if (hasCachedFile(context, cacheFileName)) {
                    // The cached body is parsed as JSON for a generatedAt number. A null parse
                    // result sends 0, which makes requestFromServer leave out If-Modified-Since,
                    // just as fetchUrl does.
                    try {
                        // get cached string
                        String cache = InternalStorage.readFile(context, cacheFileName);

                        // get timestamp object
                        TimeStampResponse timeStampResponse = new Gson().fromJson(cache, TimeStampResponse.class);

                        // request with the cached timestamp so an unmodified file is served from cache
                        requestFromServer(context, cacheFileName, url, callbacks, timeStampResponse != null ? timeStampResponse.getGeneratedAt() : 0);
                    } catch (IOException e) {
                        // If the cache read throws here, the trace is printed and neither callback
                        // is invoked.
                        e.printStackTrace();
                    }
                } else {
                    // no cache
                    fetchUrl(context, cacheFileName, url, callbacks);
                }
            } else {
                // No Network
                if (hasCachedFile(context, cacheFileName)) {
                    try {
                        callbacks.onSuccess(InternalStorage.readFile(context, cacheFileName));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    callbacks.onError("No network connection. Please ensure an internet connection is available and try again.");
                }
            }
        } else {
            // Without preferNetwork, an existing cache file always wins, even when online, so it
            // is returned with no request made.
            if (hasCachedFile(context, cacheFileName)) {
                try {
                    callbacks.onSuccess(InternalStorage.readFile(context, cacheFileName));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (isNetworkConnected(context)) {
                fetchUrl(context, cacheFileName, url, callbacks);
            } else {
                callbacks.onError("No network connection. Please ensure an internet connection is available and try again.");
            }
        }
    }

    /**
     * Unconditional request: a lastModified of 0 keeps If-Modified-Since off.
     */
    private static void fetchUrl(Context context, final String cacheFileName, final String url, final DownloadCallbacks callbacks) {
        requestFromServer(context, cacheFileName, url, callbacks, 0);
    }

    /**
     * Starts a new thread for each call, so the caller returns before the request completes and
     * the callbacks fire on that thread. lastModified is sent only when it is positive.
     */
    private static void requestFromServer(final Context context, final String cacheFileName, final String url, final DownloadCallbacks callbacks, final long lastModified) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                // Closeable resource,should be closed
                InputStream is = null;
                try {
                    Data additionalData;
                    additionalData = new Data();
                    additionalData.addEventData("endpoint", url);
                    // The start event is posted before the token check. A request that stops for
                    // lack of a token therefore records a start but no success or failure event.
                    EventBus.getDefault().post(new AnalyticsEvent("JMAP_CORE_SERVER_REQUEST_START", additionalData));

                    // The callbacks object is handed to the token manager. When no usable token
                    // comes back, this method returns without calling either callback itself.
                    Token token = OAuth2ClientManager.getInstance().getAccessToken(callbacks);

                    if (token == null || token.getAccessToken() == null || token.getAccessToken().isEmpty()) {
                        return;
                    }
                    // request token expiration check
                    if (token.isExpired()) {
                        // token expired, requesting for a new token
                        token = OAuth2ClientManager.getInstance().getAccessToken(callbacks, true);
                    }

                    // Checked again because the forced refresh above can also yield no token.
                    if (token == null || token.getAccessToken() == null || token.getAccessToken().isEmpty()) {
                        return;
                    }

                    URL myUrl = new URL(url);
                    conn = (HttpURLConnection) myUrl.openConnection();
                    // Both timeouts are 30 seconds. A timeout surfaces as an IOException in the
                    // catch block below.
                    conn.setReadTimeout(30000 /*milliseconds*/);
                    conn.setConnectTimeout(30000 /* milliseconds */);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);

                    if (lastModified > 0) {
                        // The header value is the generatedAt number written as decimal text,
                        // exactly as it was read from the cached body.
                        conn.addRequestProperty("If-Modified-Since", String.valueOf(lastModified));
                    }
                    // Starts the query
                    conn.addRequestProperty("Authorization", "Bearer " + token.getAccessToken());
                    conn.connect();
                    int response = conn.getResponseCode();

                    // On 200 the body replaces the cache file before onSuccess runs, so the next
                    // conditional request for this URL uses this body's generatedAt.
                    if (response == HttpURLConnection.HTTP_OK) {
                        additionalData = new Data();
                        additionalData.addEventData("endpoint", url);
                        EventBus.getDefault().post(new AnalyticsEvent("JMAP_CORE_SERVER_REQUEST_SUCCESS", additionalData));

                        is = conn.getInputStream();
                        // Convert the InputStream into a string
                        String result = readStreamToString(is);

                        // save to cache
                        InternalStorage.saveFile(context, cacheFileName, result);

                        callbacks.onSuccess(result);
                    } else if (response == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        // not modified, grabbing from cache
                        additionalData = new Data();
                        additionalData.addEventData("endpoint", url);
                        EventBus.getDefault().post(new AnalyticsEvent("JMAP_CORE_SERVER_REQUEST_SUCCESS", additionalData));
                        // A 304 follows a conditional request, which downloadUrl sends only when a
                        // cache file exists. That file is read back and passed to onSuccess.
                        String result = InternalStorage.readFile(context, cacheFileName);
                        callbacks.onSuccess(result);
                    } else {
                        is = conn.getInputStream();
                        // Convert the InputStream into a string
                        String result = readStreamToString(is);
                        // For status codes of 400 and above, HttpURLConnection.getInputStream
                        // throws, so those responses end in the catch block. This branch handles
                        // the other codes: it reports the body when there is one, and only the
                        // code otherwise.
                        if (!result.isEmpty()) {
                            additionalData = new Data();
                            additionalData.addEventData("endpoint", url);
                            additionalData.addEventData("error", result);
                            EventBus.getDefault().post(new AnalyticsEvent("JMAP_CORE_SERVER_REQUEST_FAILED", additionalData));

                            callbacks.onError("Response code: " + response + ", Response: " + result);
                        } else {
                            additionalData = new Data();
                            additionalData.addEventData("endpoint", url);
                            additionalData.addEventData("error", "Response code: " + response + ", Response: " + "Response is empty.");
                            EventBus.getDefault().post(new AnalyticsEvent("JMAP_CORE_SERVER_REQUEST_FAILED", additionalData));

                            callbacks.onError("Response code: " + response);
                        }
                    }
                } catch (IOException e) {
                    Data additionalData = new Data();
                    additionalData.addEventData("endpoint", url);
                    additionalData.addEventData("error", e.toString());
                    EventBus.getDefault().post(new AnalyticsEvent("JMAP_CORE_SERVER_REQUEST_FAILED", additionalData));
                    e.printStackTrace();
                    // Every IOException here gets this one message, whatever its source: a
                    // malformed URL, a timeout, a cache read or an error status.
                    callbacks.onError("Invalid url or client ID. Please try again.");
                } finally {
                    // Cleanup runs on every path, including the early token returns, where both
                    // references are still null.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Loads an image on a new thread with no Authorization header and default timeouts, and any
     * IOException is reported as 404 whatever its cause. BitmapFactory.decodeStream returns null
     * for data it cannot decode, and that null is passed to onSuccess.
     */
    public static void getBitmapFromURL(final String url, final DownloadImageCallbacks callbacks) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL myFileUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();

                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    callbacks.onSuccess(bitmap);
                } catch (IOException e) {
                    // not found code
                    callbacks.onError(404);
                }
            }
        });
        thread.start();
    }

    /**
     * Reads line by line and appends '\n' after each line, so "a\r\nb" becomes "a\nb\n" and any
     * non-empty body ends in a newline. A null stream gives "". The caller is responsible for
     * closing the stream.
     */
    static String readStreamToString(InputStream is) throws IOException {
        if (is == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
            sb.append('\n');
        }
        return sb.toString();
    }

    private static boolean hasCachedFile(Context context, String fileName) {
        return InternalStorage.fileExists(context, fileName);
    }

    /**
     * True only when an active network exists and reports itself connected. It does not check
     * whether the server can be reached.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * onSuccess receives the body text, from either the network or the cache. onError receives a
     * readable message.
     */
    public interface DownloadCallbacks {
        void onSuccess(String response);

        void onError(String error);
    }

    /**
     * onError receives 404 for every failure from getBitmapFromURL.
     */
    public interface DownloadImageCallbacks {
        void onSuccess(Bitmap bitmap);

        void onError(int statusCode);
    }
}
