/*
 * Empty class with no members, holding no state or behavior.
 */
package com.dranotia.android.domain.usecase.websocket

class EPTelemetryService {
}
