/*
 * Suspending lookup that returns a Flow of BaseResponse wrapping the Client for a token and device
 * id.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.data.model.response.BaseResponse

import kotlinx.coroutines.flow.Flow

interface MistClientService {
    suspend fun getClient(token: String,deviceId: String): Flow<BaseResponse<Client?>?>
}
