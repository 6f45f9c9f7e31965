// Stand-in for Mapbox Maps SDK 10's style layers (not served): a layer keeps its source and its properties as
// set; a style keeps its layers in order.
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.Style

abstract class Layer(val layerId: String, val sourceId: String) {
    val properties = linkedMapOf<String, Any>()
}

fun Style.addLayer(layer: Layer) {
    // A layer whose id is already present is appended here, and getLayer returns the first one;
    // the SDK rejects such a layer with an exception.
    layers.add(layer)
}

fun Style.getLayer(layerId: String): Layer? = layers.firstOrNull { it.layerId == layerId }
