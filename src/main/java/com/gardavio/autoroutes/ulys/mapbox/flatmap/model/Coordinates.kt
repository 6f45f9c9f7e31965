/*
 * Latitude and longitude, as Gson reads them from the keys lat and lng.
 */
package com.gardavio.autoroutes.ulys.mapbox.flatmap.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Coordinates(
    @SerializedName("lat") var lat: Double,
    @SerializedName("lng") var lng: Double
) : Serializable
