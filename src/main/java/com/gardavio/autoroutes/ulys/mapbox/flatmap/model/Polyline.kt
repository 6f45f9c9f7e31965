package com.gardavio.autoroutes.ulys.mapbox.flatmap.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

/**
 * polylines maps to the "polyline" key. Although polylines is non-null in
 * Kotlin, Gson can still leave it null.
 */
data class Polyline(
    @SerializedName("edgePadding") var edgePadding: EdgePadding?,
    @SerializedName("mapId") var mapId: String?,
    @SerializedName("moveMap") var moveMap: Boolean,
    @SerializedName("animated") var animated: Boolean,
    @SerializedName("polyline") var polylines: ArrayList<Coordinates>,
    @SerializedName("colors") var colors: ArrayList<PolylineColor>?
) : Serializable
