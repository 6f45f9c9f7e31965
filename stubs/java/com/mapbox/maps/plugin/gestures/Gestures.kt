// Stand-in for Mapbox Maps SDK 10's gestures plugin (not served): the map click listeners that MapView calls.
package com.mapbox.maps.plugin.gestures

import com.mapbox.geojson.Point
import com.mapbox.maps.MapView

fun interface OnMapClickListener {
    fun onMapClick(point: Point): Boolean
}

class GesturesPlugin {
    internal val clickListeners = mutableListOf<OnMapClickListener>()

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners.add(listener)
    }
}

val MapView.gestures: GesturesPlugin
    get() = gesturesPlugin
