/*
 * UlysPOI subtype adding a maximum connector power and a compatibility flag; the six shared fields
 * go to the superclass.
 */
package com.gardavio.autoroutes.ulys.auto.model

class UlysPOICharging(
    id: String,
    name: String,
    description: String,
    latitude: Double,
    longitude: Double,
    distanceKm: Double,
    val connectorMaxPower: Double,
    val isUlysElectricCompatible: Boolean
) : UlysPOI(id, name, description, latitude, longitude, distanceKm)
