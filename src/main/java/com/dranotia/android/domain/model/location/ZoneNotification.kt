package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

/**
 * An "ep-client-msg" notification of type "zones-events".
 */
class ZoneNotification(
    @SerializedName("type") var type: String? = null,
    @SerializedName("message") var message: ZoneMessage? = null,
    @SerializedName("level") var level: Int? = null,
    @SerializedName("recipient") var recipient: String? = null,
    @SerializedName(value = "recipient_id", alternate = ["recipientID"]) var recipientID: Any? = null,
    @SerializedName("timestamp") var timestamp: String? = null,
    @SerializedName("origin") var origin: String? = null
)
