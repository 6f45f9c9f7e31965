/*
 * Holds an id with three string arrays: services, prestations and fuel prices.
 */
package com.gardavio.autoroutes.ulys.auto.model

class UlysPOIAreaDetail(
    val id: String,
    val services: Array<String>,
    val prestations: Array<String>,
    val fuelPrices: Array<String>
) {
}
