/*
 * Declares how a Client is obtained for a token and device id, delivered as a Flow of
 * BaseResponse.
 */
package com.dranotia.android.data.repositories

import com.dranotia.android.Client
import com.dranotia.android.data.model.response.BaseResponse

import kotlinx.coroutines.flow.Flow

interface EnrollmentRepository {
    suspend fun getClient(token: String, device_id: String): Flow<BaseResponse<Client?>>
}
