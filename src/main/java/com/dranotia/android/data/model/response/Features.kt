/*
 * Feature flags mapped from the JSON keys named in each annotation, where null means unset.
 */
package com.dranotia.android.data.model.response

import com.google.gson.annotations.SerializedName

data class Features(
    @SerializedName("ProtobufTelemetry")
    var protobufTelemetry: Boolean? = null,
    @SerializedName("SmallTelemetryHeader")
    var smallTelemetryHeader: Boolean? = null,
) {
}
