/*
 * Builds and caches the single Retrofit instance behind MSTAPICalls. getRetrofit maps an
 * Environment to a base URL and attaches an OkHttp client whose cookie jar accepts every cookie,
 * so the session cookies set by the login response are sent with every later request. The instance
 * is cached in a static field and returned unchanged until makeRetrofitNull clears it, so the
 * environment and cookie jar chosen on the first build persist until then.
 */
package com.dranotia.restkit.rest;

import java.net.CookieManager;
import java.net.CookiePolicy;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class RetrofitClient {

    /**
     * The cached Retrofit stays in place until makeRetrofitNull, and later calls return it
     * whatever environment they pass.
     */
    private static Retrofit retrofit;
    /**
     * BASE_URL is overwritten on every call, even when the cached Retrofit is returned, so it may
     * not match the URL that instance actually uses.
     */
    private static String BASE_URL = "";

    static Retrofit getRetrofit(MSTAPICalls.Environment environment) {

        // Each of the thirteen Environment constants has a branch here. A null environment throws
        // NullPointerException at the first equals call.
        if (environment.equals(MSTAPICalls.Environment.PRODUCTION))
            BASE_URL = LibraryConstants.PRODUCTION_URL;
        else if (environment.equals(MSTAPICalls.Environment.STAGING))
            BASE_URL = LibraryConstants.STAGING_URL;
        else if (environment.equals(MSTAPICalls.Environment.EU))
            BASE_URL = LibraryConstants.EU_URL;
        else if (environment.equals(MSTAPICalls.Environment.GCP_PRODUCTION))
            BASE_URL = LibraryConstants.GCP_PRODUCTION_URL;
        else if (environment.equals(MSTAPICalls.Environment.GCP_STAGING))
            BASE_URL = LibraryConstants.GCP_STAGING_URL;
        else if (environment.equals(MSTAPICalls.Environment.AWS_EAST))
            BASE_URL = LibraryConstants.AWS_EAST_URL;
        else if (environment.equals(MSTAPICalls.Environment.GCP_CANADA))
            BASE_URL = LibraryConstants.GCP_CANADA_URL;
        else if (environment.equals(MSTAPICalls.Environment.AWS_GOV))
            BASE_URL = LibraryConstants.AWS_GOV_URL;
        else if (environment.equals(MSTAPICalls.Environment.AWS_GOV_STAG))
            BASE_URL = LibraryConstants.AWS_GOV_STAG_URL;
        else if (environment.equals(MSTAPICalls.Environment.PROD_AU))
            BASE_URL = LibraryConstants.PROD_AU_URL;
        else if (environment.equals(MSTAPICalls.Environment.CANARY_AWS_US))
            BASE_URL = LibraryConstants.CANARY_AWS_US_URL;
        else if (environment.equals(MSTAPICalls.Environment.PRODUCTION_GCP_UK))
            BASE_URL = LibraryConstants.PRODUCTION_GCP_UK_URL;
        else if (environment.equals(MSTAPICalls.Environment.PRODUCTION_AWS_UAE))
            BASE_URL = LibraryConstants.PRODUCTION_AWS_UAE_URL;


        // ACCEPT_ALL stores every cookie from responses and replays it on later requests. The
        // fetch methods in RetrofitInterface carry no credentials of their own, so they rely on
        // the cookies set by login.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        // A new client and cookie jar are created on every call, but they are only used when no
        // Retrofit is cached; otherwise they are discarded.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .build();

        if (retrofit == null) {
            retrofit = new retrofit2.Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /**
     * After this, the next getRetrofit builds a new instance with a fresh cookie jar, which drops
     * the old session cookies.
     */
    static void makeRetrofitNull() {
        retrofit = null;
    }
}
