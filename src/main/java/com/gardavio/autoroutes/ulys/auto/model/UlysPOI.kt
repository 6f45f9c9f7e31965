package com.gardavio.autoroutes.ulys.auto.model

/**
 * Values shared by every point of interest the API returns, as read from its JSON.
 */
open class UlysPOI(
    val id: String,
    val name: String,
    val description: String,
    val latitude: Double,
    val longitude: Double,
    val distanceKm: Double
)
