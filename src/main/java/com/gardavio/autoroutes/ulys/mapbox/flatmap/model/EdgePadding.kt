package com.gardavio.autoroutes.ulys.mapbox.flatmap.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * In dp; MapboxMapFragment converts them to pixels.
 */
data class EdgePadding(
    @SerializedName("left") var left: Int,
    @SerializedName("top") var top: Int,
    @SerializedName("right") var right: Int,
    @SerializedName("bottom") var bottom: Int
) : Serializable
