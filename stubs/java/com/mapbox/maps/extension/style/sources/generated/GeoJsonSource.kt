// Stand-in for Mapbox Maps SDK 10's GeoJSON source (not served): keeps the features it was last given.
package com.mapbox.maps.extension.style.sources.generated

import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.extension.style.sources.Source

class GeoJsonSource(sourceId: String) : Source(sourceId) {
    var data: FeatureCollection? = null
        private set

    fun featureCollection(value: FeatureCollection): GeoJsonSource = apply { data = value }
}

fun geoJsonSource(id: String): GeoJsonSource = GeoJsonSource(id)
