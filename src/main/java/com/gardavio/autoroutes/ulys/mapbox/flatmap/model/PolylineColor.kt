/*
 * Color for a polyline: a float alpha plus integer red, green and blue.
 */
package com.gardavio.autoroutes.ulys.mapbox.flatmap.model

import java.io.Serializable

data class PolylineColor(
    val a: Float,
    val r: Int,
    val g: Int,
    val b: Int
) : Serializable
