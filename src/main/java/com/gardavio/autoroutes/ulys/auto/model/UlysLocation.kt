/*
 * Immutable point with coordinates, name, description and two integer identifiers.
 */
package com.gardavio.autoroutes.ulys.auto.model

class UlysLocation(
    val latitude: Double,
    val longitude: Double,
    val name: String,
    val description: String,
    val id: Int,
    val resId: Int
) {
}
