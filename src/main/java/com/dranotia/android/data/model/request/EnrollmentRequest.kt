/*
 * Enrollment body whose only field Gson writes under the key device_id.
 */
package com.dranotia.android.data.model.request

import com.google.gson.annotations.SerializedName

data class EnrollmentRequest(
    @SerializedName("device_id") var deviceId : String
)
