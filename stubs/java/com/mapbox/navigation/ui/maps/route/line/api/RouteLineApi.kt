// Stand-in for Mapbox Navigation SDK 2's route line API and view (not served): the API hands the routes back
// as draw data, and the view keeps the data it was last given.
package com.mapbox.navigation.ui.maps.route.line.api

import com.mapbox.bindgen.Expected
import com.mapbox.maps.Style
import com.mapbox.navigation.ui.base.util.MapboxNavigationConsumer
import com.mapbox.navigation.ui.maps.route.line.model.MapboxRouteLineOptions
import com.mapbox.navigation.ui.maps.route.line.model.RouteLine
import com.mapbox.navigation.ui.maps.route.line.model.RouteLineError
import com.mapbox.navigation.ui.maps.route.line.model.RouteSetValue

class MapboxRouteLineApi(val options: MapboxRouteLineOptions) {
    fun setRoutes(newRoutes: List<RouteLine>, consumer: MapboxNavigationConsumer<Expected<RouteLineError, RouteSetValue>>) {
        consumer.accept(if (newRoutes.isEmpty()) Expected.error(RouteLineError("no routes")) else Expected.value(RouteSetValue(newRoutes)))
    }

    fun cancel() {}
}

class MapboxRouteLineView(val options: MapboxRouteLineOptions) {
    var lastDrawData: Expected<RouteLineError, RouteSetValue>? = null
        private set

    fun renderRouteDrawData(style: Style, expected: Expected<RouteLineError, RouteSetValue>) {
        // Only keeps the data; nothing is drawn on the style, unlike the Mapbox view.
        lastDrawData = expected
    }

    fun cancel() {}
}
