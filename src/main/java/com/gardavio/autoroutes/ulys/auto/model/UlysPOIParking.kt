/*
 * UlysPOI subtype for parking, adding a layer id and a type string to the shared fields.
 */
package com.gardavio.autoroutes.ulys.auto.model

class UlysPOIParking(
    id: String,
    name: String,
    description: String,
    latitude: Double,
    longitude: Double,
    distanceKm: Double,
    val layerId: String,
    val type: String

) : UlysPOI(id, name, description, latitude, longitude, distanceKm) {
}
