/*
 * UlysPOI subtype with a fixed service flag; the constructor hands the six shared fields to the
 * superclass constructor, then stores the flag.
 */
package com.gardavio.autoroutes.ulys.auto.model

class UlysPOIArea : UlysPOI {
    val isService: Boolean

    constructor(
        id: String,
        name: String,
        description: String,
        latitude: Double,
        longitude: Double,
        distanceKm: Double,
        isService: Boolean
    ) : super(id, name, description, latitude, longitude, distanceKm) {
        this.isService = isService
    }
}
