// Stand-in for Mapbox Maps SDK 10's line and symbol layers (not served): each property is kept under its style name.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin

/**
 * Only these setters exist here, unlike SDK 10's LineLayer and SymbolLayer, which offer one per
 * style property.
 */
class LineLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun lineCap(value: LineCap) = apply { properties["line-cap"] = value.value }
    fun lineJoin(value: LineJoin) = apply { properties["line-join"] = value.value }
    fun lineOpacity(value: Expression) = apply { properties["line-opacity"] = value }
    fun lineColor(value: Expression) = apply { properties["line-color"] = value }
    fun lineWidth(value: Expression) = apply { properties["line-width"] = value }
}

class SymbolLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun iconImage(value: Expression) = apply { properties["icon-image"] = value }
    fun iconAllowOverlap(value: Boolean) = apply { properties["icon-allow-overlap"] = value }
    fun iconIgnorePlacement(value: Boolean) = apply { properties["icon-ignore-placement"] = value }
    fun iconAnchor(value: Expression) = apply { properties["icon-anchor"] = value }
    fun iconSize(value: Expression) = apply { properties["icon-size"] = value }
}

fun lineLayer(layerId: String, sourceId: String, block: LineLayer.() -> Unit): LineLayer =
    LineLayer(layerId, sourceId).apply(block)

fun symbolLayer(layerId: String, sourceId: String, block: SymbolLayer.() -> Unit): SymbolLayer =
    SymbolLayer(layerId, sourceId).apply(block)
