/*
 * Fetches the enrolled client from the enrollment repository, using the client UUID held in shared
 * preferences; deviceId is not passed on.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.data.model.response.BaseResponse
import com.dranotia.android.data.repositories.EnrollmentRepository
import com.dranotia.android.utils.SharedPrefUtils
import kotlinx.coroutines.flow.Flow

class RealMistClientService(
    private val enrollmentRepository: EnrollmentRepository
) : MistClientService {
    override suspend fun getClient(token: String, deviceId: String): Flow<BaseResponse<Client?>?> {
        return when(token.isBlank()) {
            // A blank or whitespace-only token throws before any request is made.
            true -> throw Throwable("invalidToken")
            false -> enrollmentRepository.getClient(token, SharedPrefUtils.clientUUID)
        }
    }
}
