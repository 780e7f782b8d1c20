/*
 * Declares the HTTP endpoints that Retrofit turns into calls for MSTAPICalls. Each path is
 * relative to the base URL, so with site "s1" the path "sites/{site_id}/stats/assets" becomes
 * ".../api/v1/sites/s1/stats/assets". Retrofit URL-encodes @Path values by default, and Gson
 * decodes the list and object responses into the model classes.
 */
package com.dranotia.restkit.rest;

import com.dranotia.restkit.model.BleAssets;
import com.dranotia.restkit.model.DiscoveredAssets;
import com.dranotia.restkit.model.SdkClientInfo;
import com.dranotia.restkit.model.SdkClients;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

interface RetrofitInterface {


    @FormUrlEncoded
    @POST("login")
    Call<ResponseBody> login(@Field("email") String username,
                             @Field("password") String password);

    /**
     * logout sends a POST with no body, so the session cookies from the shared cookie jar are the
     * only thing identifying the user.
     */
    @POST("logout")
    Call<ResponseBody> logout();

    @GET("sites/{site_id}/stats/assets")
    Call<List<BleAssets>> getBleAssets(@Path("site_id") String siteId);

    @GET("sites/{site_id}/stats/maps/{map_id}/discovered_assets")
    Call<List<DiscoveredAssets>> getDiscoveredAssets(@Path("site_id") String siteId,
                                                     @Path("map_id") String mapId);

    @GET("sites/{site_id}/stats/sdkclients")
    Call<List<SdkClients>> getSdkClients(@Path("site_id") String siteId);

    @GET("sites/{site_id}/stats/maps/{map_id}/sdkclients")
    Call<List<SdkClients>> getMapSdkClients(@Path("site_id") String siteId,
                                            @Path("map_id") String mapId);

    /**
     * This endpoint returns one JSON object rather than an array, hence the single SdkClientInfo
     * type.
     */
    @GET("sites/{site_id}/stats/sdkclients/{sdkclient_id}")
    Call<SdkClientInfo> getSdkClientInfo(@Path("site_id") String siteId,
                                         @Path("sdkclient_id") String sdkclientId);
}
