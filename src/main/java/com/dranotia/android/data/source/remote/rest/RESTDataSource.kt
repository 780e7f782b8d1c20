/*
 * Runs enrollment as a cold flow on the IO dispatcher and turns each outcome into a BaseResponse:
 * Success for a successful response, Error with the status code and error body for an HTTP
 * failure, Empty when no endpoint was built, or Error for a thrown exception.
 */
package com.dranotia.android.data.source.remote.rest

import com.dranotia.android.Client
import com.dranotia.android.data.model.request.EnrollmentRequest
import com.dranotia.android.data.model.response.BaseResponse
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.utils.constant.Environment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class RESTDataSource(private val environment: Environment): RemoteDataSource{
    override fun enroll(token: String, device_id: String): Flow<BaseResponse<Client>> = flow {
        try {
            // getAPI builds a new client on each collection, and a null endpoint leaves response
            // null, which leads to Empty.
            val response = MistClientEndpoint.getAPI(environment)?.enroll(token,
                EnrollmentRequest(device_id)
            )
            if (response != null){
               if(response.isSuccessful) {
                   // body() can be null even on success, so Success may carry null.
                   emit(BaseResponse.Success(response.body()))
               } else {
                   // The error body can only be read once
                   val errorBody = response.errorBody()?.string()
                   MistLogger.error("HTTPS: ${response.code()} " +
                           " Error Body: $errorBody")
                   emit(BaseResponse.Error("HTTPS: ${response.code()} " +
                           " Error Body: $errorBody"))
               }
            } else {
                MistLogger.error("Empty response")
                emit(BaseResponse.Empty)
            }
        } catch (exception: Exception) {
            // Any exception, including a network failure, becomes an Error holding the exception's
            // toString.
            emit(BaseResponse.Error(exception.toString()))
            MistLogger.error("Network Error: $exception")
        }
    }.flowOn(Dispatchers.IO)
}
