/*
 * Holds one map marker as Gson reads or writes it, with each property bound to the JSON key named
 * in its annotation.
 */
package com.gardavio.autoroutes.ulys.mapbox.flatmap.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The nullable fields stay null when their key is absent from the JSON.
 */
data class MarkerMapBox(
    @SerializedName("markerId") var markerId: String?,
    @SerializedName("selected") var selected: Boolean,
    @SerializedName("coordinates") var coordinates: Coordinates?,
    @SerializedName("imageUrl") var imageUrl: String?,
    @SerializedName("interactive") var interactive: Boolean,
    @SerializedName("subtitle") var subtitle: String?,
    @SerializedName("title") var title: String?
) : Serializable
