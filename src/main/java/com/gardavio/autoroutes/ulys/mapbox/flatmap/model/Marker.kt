package com.gardavio.autoroutes.ulys.mapbox.flatmap.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Gson binds the keys given in the annotations.
 */
data class Marker(
    @SerializedName("mapId") var mapId: String?,
    @SerializedName("marker") var marker: MarkerMapBox?,
    @SerializedName("moveMap") var moveMap: String?,
    @SerializedName("animated") var animated: Boolean
) : Serializable
