/*
 * Decides whether a Client comes from the locally stored session or from a new remote enrollment.
 * A session that has a client and no authorization failure is reused. A failed session is retried
 * remotely only once the helper reports at least 24 hours since lastEnrolledAt; otherwise an error
 * is emitted. Successful remote results are saved locally before the caller sees them.
 */
package com.dranotia.android.data.repositories

import com.dranotia.android.Client
import com.dranotia.android.data.model.response.BaseResponse
import com.dranotia.android.data.source.local.LocalDataSource
import com.dranotia.android.data.source.remote.rest.RemoteDataSource
import com.dranotia.android.domain.model.isDifferenceLessThan24Hours
import com.dranotia.android.domain.usecase.logging.MistLogger

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class RealEnrollmentRepository (
        private val localDataSource: LocalDataSource,
        private val remoteDataSource: RemoteDataSource
) : EnrollmentRepository {
    override suspend fun getClient(
        token: String,
        device_id: String
    ): Flow<BaseResponse<Client?>> {
        val lastEnrolledSession = localDataSource.getSession()

        // A missing session, or one without a client, always leads to remote enrollment.
        return if (lastEnrolledSession == null || lastEnrolledSession.client == null) {
            getEnrollmentDoneRemotely(token, device_id)
        } else {
            if (!lastEnrolledSession.isAuthorizationFailed()) {
                flow {
                    MistLogger.verbose("Used last enrolled session")
                    emit(BaseResponse.Success(lastEnrolledSession.client))
                }.flowOn(Dispatchers.IO)
            } else {
                val currentDate = Date()
                val lastSuccessfullDate = lastEnrolledSession.lastEnrolledAt
                val isDifferenceLessThan24Hours = isDifferenceLessThan24Hours(currentDate, lastSuccessfullDate)

                // For example, a failed session enrolled 30 hours ago is retried remotely, while
                // one from 10 hours ago gets the error flow below.
                if (!isDifferenceLessThan24Hours) {
                    getEnrollmentDoneRemotely(token, device_id)
                } else {
                    flow {
                        val message = "Authorization failure - it has been less than 24 hours since the last successfull enrollment"
                        emit(BaseResponse.Error(message))
                        MistLogger.error(message)
                    }.flowOn(Dispatchers.IO)
                }
            }
        }
    }

    private suspend fun getEnrollmentDoneRemotely(
        token: String,
        device_id: String
    ): Flow<BaseResponse<Client?>> {
        MistLogger.verbose("Enrolled a new session")
        var enrollmentResponse: BaseResponse<Client?>? = null

        // The remote flow is collected in full here, while getClient runs, not when the returned
        // flow is collected; each Success with a non-null client overwrites the saved session.
        remoteDataSource.enroll(token, device_id).collect { clientEnrollmentResponse ->
            enrollmentResponse = clientEnrollmentResponse

            if (clientEnrollmentResponse is BaseResponse.Success) {
                clientEnrollmentResponse.data?.let { client ->
                    localDataSource.saveSession(client)
                }
            }
        }

        // The returned flow emits only the last remote response, and it emits nothing if the
        // remote flow emitted nothing.
        return flow {
            enrollmentResponse?.let { emit(it) }
        }
    }
}
