// Stand-in for Mapbox Maps SDK 10's layer property values (not served).
package com.mapbox.maps.extension.style.layers.properties.generated

enum class LineCap(val value: String) { ROUND("round") }

enum class LineJoin(val value: String) { ROUND("round") }
