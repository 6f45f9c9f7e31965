// Stand-in for Mapbox Navigation SDK 2's maneuver API (not served): the maneuver that ends the step being
// driven (the next step's instruction, the last one's at the end) and the distance left to it.
package com.mapbox.navigation.ui.maneuver.api

import com.mapbox.bindgen.Expected
import com.mapbox.navigation.base.trip.model.RouteProgress
import com.mapbox.navigation.core.formatter.MapboxDistanceFormatter
import com.mapbox.navigation.ui.maneuver.model.Maneuver
import com.mapbox.navigation.ui.maneuver.model.ManeuverError

class MapboxManeuverApi(private val formatter: MapboxDistanceFormatter) {
    fun getManeuvers(routeProgress: RouteProgress): Expected<ManeuverError, List<Maneuver>> {
        val steps = routeProgress.route.legs().orEmpty().flatMap { it.steps().orEmpty() }
        if (steps.isEmpty()) return Expected.error(ManeuverError("The route has no steps"))
        var end = 0.0
        for ((index, step) in steps.withIndex()) {
            end += step.distance()
            if (routeProgress.distanceTraveled < end || index == steps.lastIndex) {
                val next = steps[minOf(index + 1, steps.lastIndex)]
                val left = maxOf(0.0, end - routeProgress.distanceTraveled)
                // Gives one maneuver, the one ending the current step; the Mapbox API lists all
                // upcoming maneuvers.
                return Expected.value(listOf(Maneuver(next.maneuver().instruction().orEmpty(), formatter.formatDistance(left))))
            }
        }
        return Expected.error(ManeuverError("The route has no steps"))
    }

    fun cancel() {}
}
