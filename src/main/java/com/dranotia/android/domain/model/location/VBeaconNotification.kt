package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

/**
 * An "ep-client-msg" notification of type "zone-event-vb".
 */
class VBeaconNotification(
    @SerializedName("type") var type: String? = null,
    @SerializedName("message") var message: VBeaconMessage? = null,
    @SerializedName("level") var level: Long? = null,
    @SerializedName("recipient") var recipient: String? = null,
    @SerializedName(value = "recipient_id", alternate = ["recipientID"]) var recipientID: Any? = null
)
