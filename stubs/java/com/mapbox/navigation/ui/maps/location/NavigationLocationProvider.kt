// Stand-in for Mapbox Navigation SDK 2's location provider for the puck (not served): keeps the last position.
package com.mapbox.navigation.ui.maps.location

import android.location.Location
import com.mapbox.maps.plugin.locationcomponent.LocationProvider

class NavigationLocationProvider : LocationProvider {
    var lastLocation: Location? = null
        private set
    var lastKeyPoints: List<Location> = emptyList()
        private set

    /**
     * Only stores the position; no location consumer or puck is told of it.
     */
    fun changePosition(location: Location, keyPoints: List<Location> = emptyList()) {
        lastLocation = location
        lastKeyPoints = keyPoints
    }
}
