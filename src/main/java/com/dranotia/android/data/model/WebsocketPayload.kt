/*
 * Websocket message pairing subject and text; version, sla and handle have defaults.
 */
package com.dranotia.android.data.model

data class WebsocketPayload(
    val subject: WebsocketSubject,
    val version: Int = 1,
    val sla: Int = 2,
    val handle: Int = 0,
    val text: String
)
