// Stand-in for Mapbox Navigation SDK 2's MapboxNavigation (not served): while its trip session runs, it turns
// each location of its location engine into a match on the first route's geometry, route progress (meters
// travelled and remaining along the geometry, duration remaining in proportion to the route's own duration),
// off-route when the location is more than OFF_ROUTE_METERS from the geometry (asking the reroute controller
// for new routes), and final arrival once less than ARRIVAL_METERS remain.
package com.mapbox.navigation.core

import android.location.Location
import android.os.Looper
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.navigation.base.options.NavigationOptions
import com.mapbox.navigation.base.trip.model.RouteProgress
import com.mapbox.navigation.core.arrival.ArrivalObserver
import com.mapbox.navigation.core.reroute.RerouteController
import com.mapbox.navigation.core.trip.session.LocationMatcherResult
import com.mapbox.navigation.core.trip.session.LocationObserver
import com.mapbox.navigation.core.trip.session.OffRouteObserver
import com.mapbox.navigation.core.trip.session.RouteProgressObserver
import com.mapbox.navigation.core.trip.session.VoiceInstructionsObserver
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfMeasurement
import com.mapbox.turf.TurfMisc

class MapboxNavigation internal constructor(val navigationOptions: NavigationOptions) {
    private var route: DirectionsRoute? = null
    private var geometry: LineString? = null
    private var tripSessionStarted = false
    private var offRoute = false
    private var arrived = false
    private var rerouteController: RerouteController? = null
    private val arrivalObservers = mutableListOf<ArrivalObserver>()
    private val offRouteObservers = mutableListOf<OffRouteObserver>()
    private val locationObservers = mutableListOf<LocationObserver>()
    private val routeProgressObservers = mutableListOf<RouteProgressObserver>()
    /**
     * These observers are only stored and never called, so no voice instructions are emitted,
     * whereas the SDK announces the route's voice instructions as progress passes them.
     */
    private val voiceInstructionsObservers = mutableListOf<VoiceInstructionsObserver>()
    private val locationCallback = object : LocationEngineCallback<LocationEngineResult> {
        override fun onSuccess(result: LocationEngineResult) {
            result.lastLocation?.let { onLocation(it) }
        }

        override fun onFailure(exception: Exception) {}
    }

    fun startTripSession() {
        if (tripSessionStarted) return
        tripSessionStarted = true
        navigationOptions.locationEngine?.requestLocationUpdates(
            LocationEngineRequest.Builder(1000).build(), locationCallback, Looper.getMainLooper())
    }

    fun stopTripSession() {
        tripSessionStarted = false
        navigationOptions.locationEngine?.removeLocationUpdates(locationCallback)
    }

    fun setRoutes(routes: List<DirectionsRoute>) {
        route = routes.firstOrNull()
        geometry = route?.geometry()?.let { LineString.fromPolyline(it, 6) }
        offRoute = false
        arrived = false
    }

    fun setRerouteController(rerouteController: RerouteController?) {
        this.rerouteController = rerouteController
    }

    fun registerArrivalObserver(observer: ArrivalObserver) { arrivalObservers.add(observer) }
    fun unregisterArrivalObserver(observer: ArrivalObserver) { arrivalObservers.remove(observer) }
    fun registerOffRouteObserver(observer: OffRouteObserver) { offRouteObservers.add(observer) }
    fun unregisterOffRouteObserver(observer: OffRouteObserver) { offRouteObservers.remove(observer) }
    fun registerLocationObserver(observer: LocationObserver) { locationObservers.add(observer) }
    fun unregisterLocationObserver(observer: LocationObserver) { locationObservers.remove(observer) }
    fun registerRouteProgressObserver(observer: RouteProgressObserver) { routeProgressObservers.add(observer) }
    fun unregisterRouteProgressObserver(observer: RouteProgressObserver) { routeProgressObservers.remove(observer) }
    fun registerVoiceInstructionsObserver(observer: VoiceInstructionsObserver) { voiceInstructionsObservers.add(observer) }
    fun unregisterVoiceInstructionsObserver(observer: VoiceInstructionsObserver) { voiceInstructionsObservers.remove(observer) }

    private fun onLocation(location: Location) {
        if (!tripSessionStarted) return
        locationObservers.toList().forEach { it.onNewRawLocation(location) }
        val route = route
        val line = geometry
        if (route == null || line == null) {
            locationObservers.toList().forEach { it.onNewLocationMatcherResult(LocationMatcherResult(location, emptyList(), null)) }
            return
        }
        val nearest = TurfMisc.nearestPointOnLine(Point.fromLngLat(location.longitude, location.latitude),
            line.coordinates(), TurfConstants.UNIT_METERS)
        val isOffRoute = nearest.getNumberProperty("dist").toDouble() > OFF_ROUTE_METERS
        if (isOffRoute != offRoute) {
            offRoute = isOffRoute
            offRouteObservers.toList().forEach { it.onOffRouteStateChanged(isOffRoute) }
            if (isOffRoute) rerouteController?.reroute { routes -> if (routes.isNotEmpty()) setRoutes(routes) }
        }
        val snapped = nearest.geometry() as Point
        val matched = if (isOffRoute) location else Location(location).apply {
            latitude = snapped.latitude()
            longitude = snapped.longitude()
        }
        locationObservers.toList().forEach { it.onNewLocationMatcherResult(LocationMatcherResult(matched, emptyList(), null)) }
        if (isOffRoute) return

        val length = TurfMeasurement.length(line, TurfConstants.UNIT_METERS)
        val index = nearest.getNumberProperty("index").toInt()
        val traveled = (TurfMeasurement.length(line.coordinates().subList(0, index + 1), TurfConstants.UNIT_METERS) +
            TurfMeasurement.distance(line.coordinates()[index], snapped, TurfConstants.UNIT_METERS)).coerceIn(0.0, length)
        val remaining = length - traveled
        val progress = RouteProgress(route, remaining.toFloat(), traveled.toFloat(),
            if (length > 0) route.duration() * remaining / length else 0.0, if (length > 0) (traveled / length).toFloat() else 1f)
        routeProgressObservers.toList().forEach { it.onRouteProgressChanged(progress) }
        // Only the final arrival is reported: a route with several legs gets no waypoint arrival
        // or next-leg start, unlike the SDK's arrival handling.
        if (!arrived && remaining < ARRIVAL_METERS) {
            arrived = true
            arrivalObservers.toList().forEach { it.onFinalDestinationArrival(progress) }
        }
    }

    companion object {
        const val OFF_ROUTE_METERS = 50.0
        const val ARRIVAL_METERS = 5.0
    }
}

object MapboxNavigationProvider {
    private var navigation: MapboxNavigation? = null

    @JvmStatic
    fun create(navigationOptions: NavigationOptions): MapboxNavigation =
        MapboxNavigation(navigationOptions).also { navigation = it }

    @JvmStatic
    fun retrieve(): MapboxNavigation = navigation ?: throw IllegalStateException("MapboxNavigation is not created")

    @JvmStatic
    fun isCreated(): Boolean = navigation != null

    @JvmStatic
    fun destroy() {
        navigation?.stopTripSession()
        navigation = null
    }
}
