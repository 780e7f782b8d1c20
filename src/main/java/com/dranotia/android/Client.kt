/*
 * Holds the enrollment identity returned for an SDK client and binds snake_case JSON keys such as
 * device_id and org_name to camelCase properties through Gson, with every field nullable and
 * defaulting to null.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

class Client (

    @SerializedName("name")
    var name : String? = null,
    @SerializedName("id")
    var id : String? = null,
    @SerializedName("secret")
    var secret : String? = null,
    @SerializedName("device_id")
    var deviceId : String? = null,
    @SerializedName("sdkinvite_id")
    var sdkinviteId : String? = null,
    @SerializedName("org_id")
    var orgId : String? = null,
    @SerializedName("org_name")
    var orgName : String? = null
) {
    override fun toString(): String {
        // String concatenation prints a null field as the word null, so every field appears even
        // when unset.
        return "Client(name=" + name + ", id=" + id + ", secret=" + secret + ", deviceId=" + deviceId +
                ", sdkinviteId=" + sdkinviteId + ", orgId=" + orgId + ", orgName=" + orgName + ")"
    }
}
