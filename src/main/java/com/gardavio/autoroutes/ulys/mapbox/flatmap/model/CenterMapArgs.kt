/*
 * Arguments for centering one map, read by Gson through the SerializedName keys; mapId and
 * coordinates may be null, zoomLevel may not.
 */
package com.gardavio.autoroutes.ulys.mapbox.flatmap.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class CenterMapArgs(
    @SerializedName("mapId") var mapId: String?,
    @SerializedName("coordinates") var coordinates: Coordinates?,
    @SerializedName("zoomLevel") var zoomLevel: Double
) : Serializable
