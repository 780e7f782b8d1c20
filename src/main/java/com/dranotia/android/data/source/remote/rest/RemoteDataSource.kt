/*
 * Contract for enrollment that returns its result as a Flow of BaseResponse wrapping a Client.
 */
package com.dranotia.android.data.source.remote.rest

import com.dranotia.android.Client
import com.dranotia.android.data.model.response.BaseResponse
import kotlinx.coroutines.flow.Flow

interface RemoteDataSource {

    fun enroll(token: String, device_id: String): Flow<BaseResponse<Client>>
}
