/*
 * Bundles the authorization, REST, location, telemetry and DR services with the websocket
 * listener, so callers receive them as one object holding only references.
 */
package com.dranotia.android.domain.usecase.websocket

import com.dranotia.android.data.source.remote.websocket.MistWebsocketListener
import com.dranotia.android.domain.usecase.service.DRService

class EPServiceContainer(
    val epAuthorizationService: EPAuthorizationService,
    val epRestService: EPRestService,
    val epLocationService: EPLocationService,
    val epTelemetryService: EPTelemetryService,
    val drService: DRService,
    val mistWebsocketListener: MistWebsocketListener
)
