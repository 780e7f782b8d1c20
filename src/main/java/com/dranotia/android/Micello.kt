/*
 * Holds map settings that Gson reads from snake_case JSON keys into camelCase properties, such as
 * map_id into mapId. Every value defaults to null except transformParams.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-arg constructor, and Gson builds the
 * object through it. A missing transform_params key therefore keeps a fresh TransformParams, while
 * an explicit JSON null replaces it. zoomLevel and enablePOI arrive as strings.
 */
class Micello(
        @SerializedName("account_key") var accountKey: String? = null,
        @SerializedName("map_id") var mapId: String? = null,
        @SerializedName("scale_ratio") var scaleRatio: Double? = null,
        @SerializedName("drawing_id") var drawingId: String? = null,
        @SerializedName("geo_id") var geoId: String? = null,
        @SerializedName("default_level_id") var defaultLevelId: String? = null,
        @SerializedName("cid") var cid: String? = null,
        @SerializedName("did") var did: String? = null,
        @SerializedName("lid") var lid: String? = null,
        @SerializedName("image_url") var imageUrl: String? = null,
        @SerializedName("zoom_level") var zoomLevel: String? = null,
        @SerializedName("enable_POI") var enablePOI: String? = null,
        @SerializedName("transform_params") var transformParams: TransformParams? = TransformParams()
)
