/*
 * Gson model of a device that maps camelCase properties to capitalized JSON keys; as a data class
 * it compares and copies by all five fields.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

data class MobileDevice(
    @SerializedName("UniqueID")
    var uniqueID: String? = null,
    @SerializedName("Name")
    var name: String? = null,
    @SerializedName("Model")
    var model: String? = null,
    @SerializedName("OS")
    var os: String? = null,
    @SerializedName("Version")
    var version: String? = null,
)
