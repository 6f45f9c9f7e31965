// Stand-in for Mapbox Navigation SDK 2's route progress (not served): distances in meters along the route's
// geometry, duration in seconds.
package com.mapbox.navigation.base.trip.model

import com.mapbox.api.directions.v5.models.DirectionsRoute

class RouteProgress(
    @Transient val route: DirectionsRoute,
    val distanceRemaining: Float,
    val distanceTraveled: Float,
    val durationRemaining: Double,
    val fractionTraveled: Float
)

class RouteLegProgress(val legIndex: Int)
