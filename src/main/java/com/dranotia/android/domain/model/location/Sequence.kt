/*
 * Sequence block of the reply: a nullable Id plus request and response message strings, each null
 * when absent.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

class Sequence (
    @SerializedName("Id")
    var Id: Int? = null,
    @SerializedName("RequestMsg")
    var RequestMsg: String? = null,
    @SerializedName("ResponseMsg")
    var ResponseMsg: String? = null
)
