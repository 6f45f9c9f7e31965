// Stand-in for Mapbox Maps SDK 10's location component plugin (not served): keeps the puck, the provider and
// whether it is enabled.
package com.mapbox.maps.plugin.locationcomponent

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck

interface LocationProvider

class LocationComponentPlugin {
    var locationPuck: LocationPuck? = null
    var enabled = false
    var locationProvider: LocationProvider? = null
        private set

    fun setLocationProvider(provider: LocationProvider) {
        locationProvider = provider
    }
}

val MapView.location: LocationComponentPlugin
    get() = locationPlugin
