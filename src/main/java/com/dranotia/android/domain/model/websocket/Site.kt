/*
 * Maps a site's JSON object to mutable fields, each bound to its snake_case key through Gson's
 * @SerializedName. Every field defaults to null, except latlng, which starts as a new Latlng, and
 * sitegroupIds, which starts as an empty ArrayList.
 */
package com.dranotia.android.domain.model.websocket

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor on the JVM.
 * Gson can call that constructor, so keys missing from the JSON leave these defaults in place. The
 * three time-related fields are Int, while all the ids are strings.
 */
class Site(
    @SerializedName("timezone")
    var timezone: String? = null,

    @SerializedName("latlng")
    var latlng: Latlng? = Latlng(),

    @SerializedName("sitegroup_ids")
    var sitegroupIds: ArrayList<String> = ArrayList(),

    @SerializedName("country_code")
    var countryCode: String? = null,

    @SerializedName("address")
    var address: String? = null,

    @SerializedName("id")
    var id: String? = null,

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("org_id")
    var orgId: String? = null,

    @SerializedName("created_time")
    var createdTime: Int? = null,

    @SerializedName("modified_time")
    var modifiedTime: Int? = null,

    @SerializedName("rftemplate_id")
    var rftemplateId: String? = null,

    @SerializedName("aptemplate_id")
    var aptemplateId: String? = null,

    @SerializedName("secpolicy_id")
    var secpolicyId: String? = null,

    @SerializedName("alarmtemplate_id")
    var alarmtemplateId: String? = null,

    @SerializedName("networktemplate_id")
    var networktemplateId: String? = null,

    @SerializedName("gatewaytemplate_id")
    var gatewaytemplateId: String? = null,

    @SerializedName("sitetemplate_id")
    var sitetemplateId: String? = null,

    @SerializedName("tzoffset")
    var tzoffset: Int? = null
)
