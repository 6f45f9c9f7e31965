/*
 * Named point that Gson reads from the name, lat and lng JSON keys; every field may be null.
 */
package com.gardavio.autoroutes.ulys.mapbox.navigation.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GeoPosition (
        @SerializedName("name")
        var name: String?,
        @SerializedName("lat")
        var lat: Double?,
        @SerializedName("lng")
        var lng: Double?
) : Serializable
