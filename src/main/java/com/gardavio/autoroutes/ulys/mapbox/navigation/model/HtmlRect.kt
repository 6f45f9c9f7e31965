/*
 * One rectangle read from JSON as a left/top position plus width and height, all floats and
 * declared non-null, unlike GeoPosition's fields.
 */
package com.gardavio.autoroutes.ulys.mapbox.navigation.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class HtmlRect(
        @SerializedName("left")
        var left: Float,
        @SerializedName("top")
        var top: Float,
        @SerializedName("width")
        var width: Float,
        @SerializedName("height")
        var height: Float,
) : Serializable
