// Stand-in for Mapbox Navigation SDK 2's maneuver arrow model (not served).
package com.mapbox.navigation.ui.maps.route.arrow.model

import android.content.Context
import com.mapbox.navigation.base.trip.model.RouteProgress

class RouteArrowOptions private constructor() {
    class Builder(context: Context) {
        fun build() = RouteArrowOptions()
    }
}

class UpdateManeuverArrowValue(val routeProgress: RouteProgress)

class InvalidPointError(val errorMessage: String)
