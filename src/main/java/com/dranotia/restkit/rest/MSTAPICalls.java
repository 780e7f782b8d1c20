/*
 * Static entry points to the REST API. login builds the shared retrofitInterface for a chosen
 * environment, and every fetch method reuses it, so login must run first. Each call is enqueued
 * asynchronously, and its anonymous Callback maps the result onto the caller's callback: a non-2xx
 * status goes to onFailure with the reason phrase, a 2xx status goes to onSuccess and then to the
 * data callback if the body is non-null, and a transport error goes to onFailure with the
 * throwable's message. logout clears the shared state once the server answers.
 */
package com.dranotia.restkit.rest;

import android.util.Log;

import com.dranotia.restkit.model.BleAssets;
import com.dranotia.restkit.model.DiscoveredAssets;
import com.dranotia.restkit.model.SdkClientInfo;
import com.dranotia.restkit.model.SdkClients;
import com.dranotia.restkit.util.MSTBleAssetsCallback;
import com.dranotia.restkit.util.MSTDiscoveredAssetsCallback;
import com.dranotia.restkit.util.MSTMapSdkClientsCallback;
import com.dranotia.restkit.util.MSTRestKitCallback;
import com.dranotia.restkit.util.MSTSdkClientInfoCallback;
import com.dranotia.restkit.util.MSTSdkClientsCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MSTAPICalls {

    /**
     * TAG is the Logcat tag used for every log line in this class.
     */
    private static final String TAG = "MSTAPICalls";
    /**
     * retrofitInterface is shared by all methods: login sets it, logout's response clears it, and
     * the fetch methods read it. While it is null, a fetch throws NullPointerException, which is
     * caught and logged, and the caller's callback is never called.
     */
    private static RetrofitInterface retrofitInterface;
    private MSTAPICalls() {
        // Declared Private for Restricting object creation of class outside the class
    }

    /**
     * Api call for sign in/login
     *
     * @param username               username
     * @param password               password
     * @param environment            cloud environment to connect to
     * @param mstRestKitCallback interface to be implemented by the calling class
     */
    public static void login(String username,
                             String password,
                             Environment environment,
                             final MSTRestKitCallback mstRestKitCallback) {

        // The interface is rebuilt on every login, but RetrofitClient returns its cached Retrofit
        // while one exists. The chosen environment therefore takes effect only on the first login,
        // or on the first one after a logout response has cleared the cache. This line sits
        // outside the try, so an exception thrown here reaches the caller.
        retrofitInterface = RetrofitClient.getRetrofit(environment)
                .create(RetrofitInterface.class);

        try {
            // The credentials are sent as form fields, with username going out as "email".
            Call<ResponseBody> call = retrofitInterface.login(username, password);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Log.d(TAG, "login response " + response.code());
                    if (response.isSuccessful()) {
                        // onSuccess receives the HTTP reason phrase from response.message(); the
                        // response body is never read.
                        mstRestKitCallback.onSuccess(response.message());
                    } else {
                        // A non-2xx status, such as 401 for bad credentials, lands here rather
                        // than in onFailure below, again with only the reason phrase.
                        mstRestKitCallback.onFailure(response.message());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.d(TAG, "login failure");
                    // This branch covers network or I/O errors where no HTTP response arrived, and
                    // t.getMessage() may be null.
                    mstRestKitCallback.onFailure(t.getMessage());
                }
            });
        } catch (NullPointerException | ClassCastException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Api call for fetching the SdkClients of a site
     *
     * @param siteId                 site id where SdkClient needs to fetch
     * @param mstSdkClientsCallback  interface to be implemented by the calling class
     */
    public static void getSdkClients(final String siteId,
                                     final MSTSdkClientsCallback mstSdkClientsCallback) {
        try {
            // This line throws NullPointerException if login has not run yet, or if logout's
            // response has already cleared the interface.
            Call<List<SdkClients>> call = retrofitInterface.getSdkClients(siteId);
            call.enqueue(new Callback<List<SdkClients>>() {
                @Override
                public void onResponse(Call<List<SdkClients>> call,
                                       Response<List<SdkClients>> response) {
                    Log.d(TAG, "sdk success");
                    if (!response.isSuccessful()) {
                        mstSdkClientsCallback.onFailure(response.message());
                        return;
                    }
                    // onSuccess always fires before the data callback. For a 2xx response with a
                    // null body, the caller gets onSuccess but never onSdkClientsReceived.
                    mstSdkClientsCallback.onSuccess(response.message());
                    if (response.body() != null) {
                        // The list is wrapped in a new ArrayList, so the callback gets its own
                        // list, but the SdkClients elements inside it are the same objects.
                        mstSdkClientsCallback.onSdkClientsReceived(new ArrayList<>(response.body()));
                    }
                }

                @Override
                public void onFailure(Call<List<SdkClients>> call, Throwable t) {
                    Log.d(TAG, "sdk failure");
                    mstSdkClientsCallback.onFailure(t.getMessage());
                }
            });
        } catch (NullPointerException | ClassCastException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Api call for fetching the BLE assets of a site
     *
     * @param siteId                 site id whose BLE assets are fetched
     * @param mstBleAssetsCallback   interface to be implemented by the calling class
     */
    public static void getBleAssets(final String siteId,
                                    final MSTBleAssetsCallback mstBleAssetsCallback) {
        try {
            Call<List<BleAssets>> call = retrofitInterface.getBleAssets(siteId);
            call.enqueue(new Callback<List<BleAssets>>() {
                @Override
                public void onResponse(Call<List<BleAssets>> call, Response<List<BleAssets>> response) {
                    Log.d(TAG, "ble success");
                    if (!response.isSuccessful()) {
                        mstBleAssetsCallback.onFailure(response.message());
                        return;
                    }
                    // The same order applies here: onSuccess first, then onBleAssetsReceived only
                    // when Gson produced a non-null list.
                    mstBleAssetsCallback.onSuccess(response.message());
                    if (response.body() != null) {
                        mstBleAssetsCallback.onBleAssetsReceived(new ArrayList<>(response.body()));
                    }
                }

                @Override
                public void onFailure(Call<List<BleAssets>> call, Throwable t) {
                    Log.d(TAG, "ble failure");
                    mstBleAssetsCallback.onFailure(t.getMessage());
                }
            });
        } catch (NullPointerException | ClassCastException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Api call for fetching the SdkClients on a map
     *
     * @param siteId               site id of SdkClient
     * @param mapId                map id of SdkClient
     * @param mstMapSdkClientsCallback interface to be implemented by the calling class
     */
    public static void getMapSdkClients(final String siteId,
                                        final String mapId,
                                        final MSTMapSdkClientsCallback mstMapSdkClientsCallback) {
        try {
            // Both siteId and mapId are placed into the URL path, so each should be a non-null id.
            Call<List<SdkClients>> call = retrofitInterface.getMapSdkClients(siteId, mapId);
            call.enqueue(new Callback<List<SdkClients>>() {
                @Override
                public void onResponse(Call<List<SdkClients>> call,
                                       Response<List<SdkClients>> response) {
                    Log.d(TAG, "map sdk clients success");
                    if (!response.isSuccessful()) {
                        mstMapSdkClientsCallback.onFailure(response.message());
                        return;
                    }
                    mstMapSdkClientsCallback.onSuccess(response.message());
                    if (response.body() != null) {
                        // The map-level result uses onMapSdkClientReceived, not the site-level
                        // onSdkClientsReceived, so one callback object can tell the two requests
                        // apart.
                        mstMapSdkClientsCallback.onMapSdkClientReceived(new ArrayList<>(response.body()));
                    }
                }

                @Override
                public void onFailure(Call<List<SdkClients>> call, Throwable t) {
                    Log.d(TAG, "map sdk clients failure");
                    mstMapSdkClientsCallback.onFailure(t.getMessage());
                }
            });
        } catch (NullPointerException | ClassCastException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Api call for fetching the discovered assets on a map
     *
     * @param siteId                      site id of the map
     * @param mapId                       map id of the discovered assets
     * @param mstDiscoveredAssetsCallback interface to be implemented by the calling class
     */
    public static void getDiscoveredAssets(final String siteId,
                                           final String mapId,
                                           final MSTDiscoveredAssetsCallback mstDiscoveredAssetsCallback) {
        try {
            Call<List<DiscoveredAssets>> call = retrofitInterface.getDiscoveredAssets(siteId, mapId);
            call.enqueue(new Callback<List<DiscoveredAssets>>() {
                @Override
                public void onResponse(Call<List<DiscoveredAssets>> call,
                                       Response<List<DiscoveredAssets>> response) {
                    Log.d(TAG, "discovered assets success");
                    if (!response.isSuccessful()) {
                        mstDiscoveredAssetsCallback.onFailure(response.message());
                        return;
                    }
                    // onSuccess again precedes the data, and a null body yields onSuccess with no
                    // onDiscoveredAssetsReceived.
                    mstDiscoveredAssetsCallback.onSuccess(response.message());
                    if (response.body() != null) {
                        mstDiscoveredAssetsCallback.onDiscoveredAssetsReceived(new ArrayList<>(response.body()));
                    }
                }

                @Override
                public void onFailure(Call<List<DiscoveredAssets>> call, Throwable t) {
                    Log.d(TAG, "discovered assets failure");
                    mstDiscoveredAssetsCallback.onFailure(t.getMessage());
                }
            });
        } catch (NullPointerException | ClassCastException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Api call for fetching the info of a single SdkClient
     *
     * @param siteId                     site id of SdkClient
     * @param sdkClientId                id of SdkClient
     * @param mstSdkClientInfoCallback interface to be implemented by the calling class
     */
    public static void getSdkClientInfo(final String siteId,
                                        final String sdkClientId,
                                        final MSTSdkClientInfoCallback mstSdkClientInfoCallback) {
        try {
            // A single object is requested here rather than a list, and sdkClientId selects it.
            Call<SdkClientInfo> call = retrofitInterface.getSdkClientInfo(siteId, sdkClientId);
            call.enqueue(new Callback<SdkClientInfo>() {
                @Override
                public void onResponse(Call<SdkClientInfo> call, Response<SdkClientInfo> response) {
                    Log.d(TAG, "sdk client info received");
                    if (!response.isSuccessful()) {
                        mstSdkClientInfoCallback.onFailure(response.message());
                        return;
                    }
                    // The body is passed through without copying.
                    mstSdkClientInfoCallback.onSuccess(response.message());
                    if (response.body() != null) {
                        mstSdkClientInfoCallback.onSdkClientInfoReceived(response.body());
                    }
                }

                @Override
                public void onFailure(Call<SdkClientInfo> call, Throwable t) {
                    Log.d(TAG, "sdk client info failure");
                   mstSdkClientInfoCallback.onFailure(t.getMessage());
                }
            });
        } catch (NullPointerException | ClassCastException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Api call for logging out from the dashboard
     */
    public static void logout() {
        // Without a prior login there is no interface, so logout sends nothing and has no effect.
        if (retrofitInterface != null) {
            // The current interface is captured here so the response handler can tell whether a
            // newer login has replaced it in the meantime.
            final RetrofitInterface loggedOutInterface = retrofitInterface;
            try {
                retrofitInterface.logout().enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call,
                                           Response<ResponseBody> response) {
                        // For example, if logout is called and login runs again before the logout
                        // response arrives, retrofitInterface now holds a new proxy that differs
                        // from loggedOutInterface, so the newer session is left untouched.
                        if (retrofitInterface == loggedOutInterface) {
                            // Dropping the cached Retrofit makes the next getRetrofit build a
                            // fresh client, with the newly chosen base URL and an empty cookie
                            // jar.
                            RetrofitClient.makeRetrofitNull();
                            retrofitInterface = null;
                        }
                        Log.d(TAG, "Successfully Logged out !!");
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // On a transport failure nothing is cleared, so the old interface and its
                        // cookies stay in use and logout can be called again.
                        Log.d(TAG, "Failure in logging out!!");
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Each constant has its own branch in RetrofitClient.getRetrofit that selects the matching
     * LibraryConstants URL.
     */
    public enum Environment {
        PRODUCTION,
        STAGING,
        EU,
        GCP_STAGING,
        GCP_PRODUCTION,
        AWS_EAST,
        GCP_CANADA,
        AWS_GOV,
        AWS_GOV_STAG,
        PROD_AU,
        CANARY_AWS_US,
        PRODUCTION_GCP_UK,
        PRODUCTION_AWS_UAE
    }
}
