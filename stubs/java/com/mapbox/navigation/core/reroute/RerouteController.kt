// Stand-in for Mapbox Navigation SDK 2's reroute controller (not served): MapboxNavigation asks it for new
// routes when the location leaves the route.
package com.mapbox.navigation.core.reroute

import com.mapbox.api.directions.v5.models.DirectionsRoute

interface RerouteController {
    val state: RerouteState?

    fun reroute(callback: RoutesCallback)
    fun interrupt()
    fun registerRerouteStateObserver(rerouteStateObserver: RerouteStateObserver): Boolean
    fun unregisterRerouteStateObserver(rerouteStateObserver: RerouteStateObserver): Boolean

    fun interface RoutesCallback {
        fun onNewRoutes(routes: List<DirectionsRoute>)
    }

    fun interface RerouteStateObserver {
        fun onRerouteStateChanged(rerouteState: RerouteState)
    }
}

open class RerouteState
