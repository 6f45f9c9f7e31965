// Stand-in for Mapbox Navigation SDK 2's route line model (not served).
package com.mapbox.navigation.ui.maps.route.line.model

import android.content.Context
import com.mapbox.api.directions.v5.models.DirectionsRoute

class MapboxRouteLineOptions private constructor(val routeLineBelowLayerId: String?, val vanishingRouteLineEnabled: Boolean) {
    /**
     * Context is unused here; the real builder also sets route line resources and styling.
     */
    class Builder(context: Context) {
        private var belowLayerId: String? = null
        private var vanishing = false
        fun withRouteLineBelowLayerId(layerId: String) = apply { belowLayerId = layerId }
        fun withVanishingRouteLineEnabled(enabled: Boolean) = apply { vanishing = enabled }
        fun build() = MapboxRouteLineOptions(belowLayerId, vanishing)
    }
}

class RouteLine(val route: DirectionsRoute, val identifier: String?)

class RouteSetValue(val routeLines: List<RouteLine>)

class RouteLineError(val errorMessage: String)
