/*
 * Gson model whose UUID, Major and Minor keys are read as nullable strings and whose RSSIs key
 * maps to an integer list, which is empty by default and separate for each instance.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class EPBeacon(
    @SerializedName("UUID") var uuid: String? = null,
    @SerializedName("Major") var major: String? = null,
    @SerializedName("Minor") var minor: String? = null,
    @SerializedName("RSSIs") var rssis: ArrayList<Int> = arrayListOf()
)
