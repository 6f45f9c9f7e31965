// Stand-in for Mapbox Navigation SDK 2's replay location engine (not served): the replayer's locations, handed
// to the callbacks that asked for updates (the real LocationEngine interface of mapbox-android-core).
package com.mapbox.navigation.core.replay

import android.app.PendingIntent
import android.location.Location
import android.os.Looper
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.navigation.core.replay.history.ReplayEventUpdateLocation

class ReplayLocationEngine(mapboxReplayer: MapboxReplayer) : LocationEngine {
    private val callbacks = mutableListOf<LocationEngineCallback<LocationEngineResult>>()
    private var lastLocation: Location? = null

    init {
        mapboxReplayer.listeners.add { event ->
            if (event is ReplayEventUpdateLocation) {
                val location = Location("ReplayLocationEngine").apply {
                    latitude = event.latitude
                    longitude = event.longitude
                    speed = event.speed.toFloat()
                    bearing = event.bearing.toFloat()
                    time = System.currentTimeMillis()
                }
                lastLocation = location
                callbacks.toList().forEach { it.onSuccess(LocationEngineResult.create(location)) }
            }
        }
    }

    override fun getLastLocation(callback: LocationEngineCallback<LocationEngineResult>) {
        lastLocation?.let { callback.onSuccess(LocationEngineResult.create(it)) }
            ?: callback.onFailure(IllegalStateException("no location replayed yet"))
    }

    /**
     * The request and looper are ignored: each callback runs on the main looper, where
     * MapboxReplayer posts its events, whatever looper the caller passes.
     */
    override fun requestLocationUpdates(request: LocationEngineRequest, callback: LocationEngineCallback<LocationEngineResult>, looper: Looper?) {
        callbacks.add(callback)
    }

    override fun requestLocationUpdates(request: LocationEngineRequest, pendingIntent: PendingIntent?) {
        throw UnsupportedOperationException("replay locations go to callbacks only")
    }

    override fun removeLocationUpdates(callback: LocationEngineCallback<LocationEngineResult>) {
        callbacks.remove(callback)
    }

    override fun removeLocationUpdates(pendingIntent: PendingIntent?) {
        throw UnsupportedOperationException("replay locations go to callbacks only")
    }
}
