/*
 * Authentication reply for Gson. SerializedName gives the JSON keys nextdatetime_ns and RC, and
 * the other fields keep their Kotlin names.
 */
package com.dranotia.android.data.model.request

import com.google.gson.annotations.SerializedName

data class AuthReplyRequest(
    val version: Int = 2,
    @SerializedName("nextdatetime_ns")
    val nextDatetimeNs: Long,
    val authed: Boolean = true,
    @SerializedName("RC")
    val rc: String
)
