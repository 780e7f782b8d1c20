/*
 * Maps a hello-auth JSON reply through the annotated key names; only version lacks a default, and
 * RS, QS, ENV and ServerName are strings.
 */
package com.dranotia.android.data.model.response

import com.google.gson.annotations.SerializedName

data class HelloAuthResponse(
    val version: Long,
    @SerializedName("RS")
    val rs: String? = "",
    val suite: Long? = 0,
    @SerializedName("datetime_ns")
    val datetimeNs: Long = 0,
    @SerializedName("QS")
    val qs: String? = "",
    @SerializedName("ENV")
    val env: String? = null,
    @SerializedName("ServerName")
    val serverName: String? = null,
    @SerializedName("backoff_ms")
    val backoffMs: Long? = 0,
)
