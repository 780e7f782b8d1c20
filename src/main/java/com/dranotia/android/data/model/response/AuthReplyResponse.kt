/*
 * Maps an auth reply JSON object by its annotated key names, and every field is nullable, so
 * callers must handle null.
 */
package com.dranotia.android.data.model.response

import com.google.gson.annotations.SerializedName

data class AuthReplyResponse(
    @SerializedName("version")
    var version: Int? = null,
    @SerializedName("nextcounter")
    var nextcounter: Long? = null,
    @SerializedName("authed")
    var authed: Boolean? = null,
    @SerializedName("backoff_ms")
    var backoffMs: Long? = null,
    @SerializedName("Features")
    var features: Features? = Features(),
) {
}
