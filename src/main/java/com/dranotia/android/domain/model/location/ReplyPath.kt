/*
 * Topic and Opaque strings from the reply's ReplyPath block, null when absent.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

class ReplyPath(
    @SerializedName("Topic")
    var Topic: String? = null,
    @SerializedName("Opaque")
    var Opaque: String? = null
)
