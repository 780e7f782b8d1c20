package com.dranotia.android.domain.usecase

import com.dranotia.android.domain.usecase.service.CentralService
import com.dranotia.android.domain.usecase.service.MistClientService
import com.dranotia.android.domain.usecase.service.SessionService

/**
 * The services bootstrap() builds for one start of the SDK.
 */
data class ServicesContainer(
    val mistClient: MistClientService,
    val sessionService: SessionService,
    val centralService: CentralService
)
