/*
 * Holds four nullable, Gson-named fields, all defaulting to null, so any JSON key that is absent
 * leaves its property null.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

class Trail
(
        @SerializedName("Crumb") var Crumb: String? = null,
        @SerializedName("BigCrumb") var BigCrumb: String? = null,
        @SerializedName("CrumbType") var CrumbType: Int? = null,
        @SerializedName("UnixTime") var UnixTime: Long? = null
)
