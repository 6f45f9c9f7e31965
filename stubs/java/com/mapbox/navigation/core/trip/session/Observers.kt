// Stand-in for Mapbox Navigation SDK 2's trip session observers and location match (not served).
package com.mapbox.navigation.core.trip.session

import android.location.Location
import com.mapbox.api.directions.v5.models.VoiceInstructions
import com.mapbox.navigation.base.speed.model.SpeedLimit
import com.mapbox.navigation.base.trip.model.RouteProgress

/**
 * Only three fields; Navigation SDK 2's result also reports off-road and teleport state.
 */
class LocationMatcherResult(val enhancedLocation: Location, val keyPoints: List<Location>, val speedLimit: SpeedLimit?)

interface LocationObserver {
    fun onNewRawLocation(rawLocation: Location)
    fun onNewLocationMatcherResult(locationMatcherResult: LocationMatcherResult)
}

fun interface OffRouteObserver {
    fun onOffRouteStateChanged(offRoute: Boolean)
}

fun interface RouteProgressObserver {
    fun onRouteProgressChanged(routeProgress: RouteProgress)
}

fun interface VoiceInstructionsObserver {
    fun onNewVoiceInstructions(voiceInstructions: VoiceInstructions)
}
