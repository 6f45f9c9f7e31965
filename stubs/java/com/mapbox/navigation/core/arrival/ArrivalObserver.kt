// Stand-in for Mapbox Navigation SDK 2's arrival observer (not served).
package com.mapbox.navigation.core.arrival

import com.mapbox.navigation.base.trip.model.RouteLegProgress
import com.mapbox.navigation.base.trip.model.RouteProgress

interface ArrivalObserver {
    fun onWaypointArrival(routeProgress: RouteProgress)
    fun onNextRouteLegStart(routeLegProgress: RouteLegProgress)
    fun onFinalDestinationArrival(routeProgress: RouteProgress)
}
