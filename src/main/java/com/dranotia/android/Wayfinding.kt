/*
 * Gson-mapped wayfinding settings with a default string plus Zentario and Micello entries, which
 * start as empty instances, so missing JSON keys leave them non-null.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

class Wayfinding {
    @SerializedName("default") var default: String? = null
    @SerializedName("zentario") var zentario: Zentario? = Zentario()
    @SerializedName("micello") var micello: Micello? = Micello()

    constructor()

    constructor(default: String?, zentario: Zentario?, micello: Micello?) {
        this.default = default
        this.zentario = zentario
        this.micello = micello
    }
}
