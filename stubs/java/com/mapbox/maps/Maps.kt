// Stand-in for Mapbox Maps SDK 10 (com.mapbox.maps, not served; its renderer is native): the value types that
// the project hands to the map, kept as given.
package com.mapbox.maps

import android.content.Context
import com.mapbox.bindgen.Expected
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point

class CameraOptions private constructor(val center: Point?, val zoom: Double?) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null
        fun center(center: Point?) = apply { this.center = center }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun build() = CameraOptions(center, zoom)
    }
}

data class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)

data class ScreenCoordinate(val x: Double, val y: Double)

class RenderedQueryGeometry(val screenCoordinate: ScreenCoordinate)

/** filter is not applied by this stand-in: layerIds alone choose what is queried (null: every layer). */
class RenderedQueryOptions(val layerIds: List<String>?, val filter: Any?)

class QueriedFeature(val feature: Feature, val source: String, val sourceLayer: String?)

fun interface QueryFeaturesCallback {
    fun run(features: Expected<String, List<QueriedFeature>>)
}

class ResourceOptionsManager private constructor(val accessToken: String?) {
    companion object {
        /**
         * A null defaultToken stays null here and the context is ignored; the SDK then reads the
         * access token from the app's resources.
         */
        fun getDefault(context: Context, defaultToken: String?): ResourceOptionsManager = ResourceOptionsManager(defaultToken)
    }
}
