// Stand-in for Mapbox Navigation SDK 2's trip progress API (not served).
package com.mapbox.navigation.ui.tripprogress.api

import com.mapbox.navigation.base.trip.model.RouteProgress
import com.mapbox.navigation.ui.tripprogress.model.TripProgressUpdateFormatter
import com.mapbox.navigation.ui.tripprogress.model.TripProgressUpdateValue

class MapboxTripProgressApi(private val formatter: TripProgressUpdateFormatter) {
    /**
     * The leg time here is the whole route's remaining duration; Mapbox takes the current leg's.
     */
    fun getTripProgress(routeProgress: RouteProgress) = TripProgressUpdateValue(
        routeProgress.distanceRemaining.toDouble(),
        routeProgress.durationRemaining,
        System.currentTimeMillis() + (routeProgress.durationRemaining * 1000).toLong(),
        routeProgress.fractionTraveled * 100.0,
        formatter
    )
}
