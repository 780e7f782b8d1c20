/*
 * Holds one websocket message: a subject, three numeric header fields with defaults, and a string
 * payload.
 */
package com.dranotia.android.data.model

class WebsocketResponse(
    val subject: String = "",
    val version: Int = 1,
    val sla: Int = 2,
    val handle: Int = 1,
    val data: String = ""
) {
    /**
     * Ignores the numeric fields, so an all-default instance counts as empty.
     */
    fun isEmpty() = subject.isBlank() && data.isBlank()
    override fun toString(): String {
        return "WebsocketResponse(subject='$subject', version=$version, sla=$sla, handle=$handle, data='$data')"
    }
}
