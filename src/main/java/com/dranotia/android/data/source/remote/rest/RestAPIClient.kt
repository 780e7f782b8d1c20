/*
 * Builds a Retrofit client with Gson conversion for the environment's REST URL. It runs over an
 * OkHttp client that uses a proxy only when Utility approves it for the environment's host.
 */
package com.dranotia.android.data.source.remote.rest

import com.dranotia.android.utils.Utility
import com.dranotia.android.utils.constant.Environment
import com.dranotia.android.utils.constant.restHost
import com.dranotia.android.utils.constant.restURL
import java.net.Proxy
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RestAPIClient(
    private val environment: Environment
) {
    private var retrofit: Retrofit? = null
    /**
     * Level NONE, so the interceptor logs nothing.
     */
    private var httpLoggingInterceptor = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE)

    private fun getHttpClient(): OkHttpClient {
        val proxyInfo = Utility.getProxyInfo()

        var proxy: Proxy? = null
        // Otherwise proxy stays null, and OkHttp then uses its default proxy selector.
        if(Utility.isValidForProxy(environment.restHost(),proxyInfo)){
            proxy = Utility.getProxy(proxyInfo)
        }

        return OkHttpClient.Builder()
            .addInterceptor(httpLoggingInterceptor)
            .proxy(proxy)
            .build()
    }

    /**
     * Method to create a Retrofit Client
     */
    fun getClient(): Retrofit? {
        val baseURL = environment.restURL()
        // A new Retrofit and OkHttp client are built on every call, and each replaces the one
        // stored in the field.
        retrofit = Retrofit.Builder().baseUrl(baseURL).client(getHttpClient())
            .addConverterFactory(GsonConverterFactory.create()).build()
        return retrofit
    }
}
