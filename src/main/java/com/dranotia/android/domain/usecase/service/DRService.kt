/*
 * Contract for the DR engine: it takes maps, EP responses and connection status as inputs, reports
 * its version and readiness, and turns an EPRequest into an optional DRResponse.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.MistMap
import com.dranotia.android.domain.model.dr.DRResponse
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.domain.model.location.EPResponse

interface DRService {
    fun getDRVersion() : String
    fun isReady() : Boolean
    fun setReady(isReady: Boolean)
    fun updateMaps(maps: List<MistMap>)
    fun updateDREstimateWith(response: EPResponse)
    fun getDREstimatesWith(request: EPRequest): DRResponse?
    fun setConnection(status: Boolean)
}
