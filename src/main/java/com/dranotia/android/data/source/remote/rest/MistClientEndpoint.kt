/*
 * Retrofit interface for enrollment, with a factory that builds a new Retrofit client for the
 * given environment on every call.
 */
package com.dranotia.android.data.source.remote.rest

import com.dranotia.android.Client
import com.dranotia.android.data.model.request.EnrollmentRequest
import com.dranotia.android.utils.constant.Environment
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface MistClientEndpoint {

    /**
     * The leading slash makes Retrofit resolve this path from the host root, ignoring any path in
     * the base URL.
     */
    @POST("/api/v1/mobile/verify/{token}")
    suspend fun enroll(@Path("token") token: String,
                       @Body enrollmentRequest: EnrollmentRequest): Response<Client>

    companion object {
        fun getAPI(environment: Environment): MistClientEndpoint? {
            val apiClient = RestAPIClient(environment).getClient()
            return apiClient?.create(MistClientEndpoint::class.java)
        }
    }

}
