/*
 * A Gson model tree for the getMap call: the params hold a placement box and a config that nests a
 * style string plus control and gesture switches. Every class is Serializable because Java
 * serialization of the root fails on any nested object that is not.
 */
package com.gardavio.autoroutes.ulys.mapbox.flatmap.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The map asked for by getMap. size arrives in dp; MapboxMapFragment.onCreateView overwrites its
 * width and height with pixels.
 */
data class MapboxMapParams(
    @SerializedName("id") var id: String?,
    @SerializedName("mapDivId") var mapDivId: String?,
    @SerializedName("size") var size: MapSize?,
    @SerializedName("mapboxConfig") var mapboxConfig: MapboxConfig?,
    @SerializedName("gradient") var gradient: Boolean
) : Serializable

data class MapSize(
    @SerializedName("top") var top: Int,
    @SerializedName("left") var left: Int,
    @SerializedName("width") var width: Int,
    @SerializedName("height") var height: Int
) : Serializable

/**
 * Each part is nullable, so a call may leave out the style, the controls or the gestures.
 */
data class MapboxConfig(
    @SerializedName("style") var style: String?,
    @SerializedName("controls") var controls: MapControls?,
    @SerializedName("gestures") var gestures: MapGestures?
) : Serializable

data class MapControls(
    @SerializedName("compass") var compass: Boolean,
    @SerializedName("attributionButton") var attributionButton: Boolean
) : Serializable

data class MapGestures(
    @SerializedName("rotate") var rotate: Boolean,
    @SerializedName("scroll") var scroll: Boolean,
    @SerializedName("zoom") var zoom: Boolean,
    @SerializedName("tilt") var tilt: Boolean
) : Serializable
