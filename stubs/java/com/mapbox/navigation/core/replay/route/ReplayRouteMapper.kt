// Stand-in for Mapbox Navigation SDK 2's replay route mapper (not served): one location a second along the
// route's geometry (polyline6), at the route's own mean speed, from its first point to its last.
package com.mapbox.navigation.core.replay.route

import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.geojson.LineString
import com.mapbox.navigation.core.replay.history.ReplayEventBase
import com.mapbox.navigation.core.replay.history.ReplayEventUpdateLocation
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfMeasurement
import kotlin.math.ceil

class ReplayRouteMapper {
    fun mapDirectionsRouteGeometry(directionsRoute: DirectionsRoute): List<ReplayEventBase> {
        val line = LineString.fromPolyline(directionsRoute.geometry() ?: return emptyList(), 6)
        val length = TurfMeasurement.length(line, TurfConstants.UNIT_METERS)
        val duration = directionsRoute.duration()
        val speed = if (duration > 0 && directionsRoute.distance() > 0) directionsRoute.distance() / duration else 10.0
        // The speed stays constant, the route's mean or 10 m/s; the Mapbox mapper varies speed
        // along the route and slows for turns.
        val seconds = ceil(length / speed).toInt()
        return (0..seconds).map { second ->
            val distance = minOf(second * speed, length)
            val point = TurfMeasurement.along(line, distance, TurfConstants.UNIT_METERS)
            val ahead = TurfMeasurement.along(line, minOf(distance + 1.0, length), TurfConstants.UNIT_METERS)
            ReplayEventUpdateLocation(second.toDouble(), point.latitude(), point.longitude(),
                if (distance < length) speed else 0.0, TurfMeasurement.bearing(point, ahead))
        }
    }
}
