/*
 * Groups a map's markers under one mapId for Gson, and markers may be null when the key is absent.
 */
package com.gardavio.autoroutes.ulys.mapbox.flatmap.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

data class Markers(
    @SerializedName("mapId") var mapId: String?,
    @SerializedName("markers") var markers: ArrayList<MarkerMapBox>?
) : Serializable
