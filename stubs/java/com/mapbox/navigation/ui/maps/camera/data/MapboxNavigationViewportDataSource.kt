// Stand-in for Mapbox Navigation SDK 2's viewport data source (not served): keeps what it was last given.
package com.mapbox.navigation.ui.maps.camera.data

import android.location.Location
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapboxMap
import com.mapbox.navigation.base.trip.model.RouteProgress

class MapboxNavigationViewportDataSource(val mapboxMap: MapboxMap) {
    var followingPadding = EdgeInsets(0.0, 0.0, 0.0, 0.0)
    var overviewPadding = EdgeInsets(0.0, 0.0, 0.0, 0.0)
    var location: Location? = null
        private set
    var route: DirectionsRoute? = null
        private set
    var routeProgress: RouteProgress? = null
        private set
    var evaluations = 0
        private set

    fun onLocationChanged(location: Location) { this.location = location }
    fun onRouteChanged(route: DirectionsRoute) { this.route = route }
    fun onRouteProgressChanged(routeProgress: RouteProgress) { this.routeProgress = routeProgress }
    /**
     * Only counts calls; the Mapbox data source computes new camera frames here.
     */
    fun evaluate() { evaluations++ }
}
