/*
 * Describes one map's metadata as read from JSON by Gson, with each property bound to its JSON key
 * by @SerializedName so keys keep their snake_case spelling.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and Gson uses
 * it when present. Keys missing from the JSON therefore keep these defaults, such as fresh Path
 * and Wayfinding objects, an empty survey list, zero occupancy and unlocked. A key sent with an
 * explicit JSON null still overwrites its default with null, which is why most nested objects are
 * declared nullable. Callers should check them before use, except siteSurveyPath, occupancyLimit
 * and isLocked, which are non-null types.
 */
class MistMap(
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("width")
    var width: Double? = null,
    @SerializedName("height")
    var height: Double? = null,
    @SerializedName("width_m")
    var widthM: Double? = null,
    @SerializedName("height_m")
    var heightM: Double? = null,
    @SerializedName("ppm")
    var ppm: Double? = null,
    @SerializedName("origin_x")
    var originX: Double? = null,
    @SerializedName("origin_y")
    var originY: Double? = null,
    @SerializedName("wayfinding_path")
    var wayFindingPath: Path? = Path(),
    @SerializedName("wall_path")
    var wallPath: Path? = Path(),
    @SerializedName("sitesurvey_path")
    var siteSurveyPath: ArrayList<Path> = ArrayList(),
    @SerializedName("wayfinding")
    var wayfinding: Wayfinding? = Wayfinding(),
    @SerializedName("latlng_br")
    var latlngBr: LatlngBr? = LatlngBr(),
    @SerializedName("latlng_tl")
    var latlngTl: LatlngTl? = LatlngTl(),
    @SerializedName("DRInternals")
    var drInternals: DRInternals? = DRInternals(),
    @SerializedName("GeoRefParamsv2")
    var geoRefParamsv2: GeoRefParamsv2? = GeoRefParamsv2(),
    @SerializedName("id")
    var id: String? = null,
    @SerializedName("site_id")
    var siteId: String? = null,
    @SerializedName("org_id")
    var orgId: String? = null,
    @SerializedName("created_time")
    var createdTime: Long? = null,
    @SerializedName("modified_time")
    var modifiedTime: Long? = null,
    @SerializedName("url")
    var url: String? = null,
    @SerializedName("thumbnail_url")
    var thumbnailUrl: String? = null,
    @SerializedName("orientation")
    var orientation: Double? = null,
    @SerializedName("occupancy_limit")
    var occupancyLimit: Long = 0,
    @SerializedName("intended_coverage_areas")
    private var intendedCoverageAreas: List<*>? = null,
    @SerializedName("locked")
    var isLocked: Boolean = false
)
