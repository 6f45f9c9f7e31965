// Stand-in for Mapbox Navigation SDK 2's maneuver arrow API and view (not served): the view keeps the update it
// was last given.
package com.mapbox.navigation.ui.maps.route.arrow.api

import com.mapbox.bindgen.Expected
import com.mapbox.maps.Style
import com.mapbox.navigation.base.trip.model.RouteProgress
import com.mapbox.navigation.ui.maps.route.arrow.model.InvalidPointError
import com.mapbox.navigation.ui.maps.route.arrow.model.RouteArrowOptions
import com.mapbox.navigation.ui.maps.route.arrow.model.UpdateManeuverArrowValue

class MapboxRouteArrowApi {
    /**
     * Always a value here; the Mapbox API computes arrow points and can return an error.
     */
    fun addUpcomingManeuverArrow(routeProgress: RouteProgress): Expected<InvalidPointError, UpdateManeuverArrowValue> =
        Expected.value(UpdateManeuverArrowValue(routeProgress))
}

class MapboxRouteArrowView(val options: RouteArrowOptions) {
    var lastUpdate: Expected<InvalidPointError, UpdateManeuverArrowValue>? = null
        private set

    fun renderManeuverUpdate(style: Style, expectedValue: Expected<InvalidPointError, UpdateManeuverArrowValue>) {
        lastUpdate = expectedValue
    }
}
