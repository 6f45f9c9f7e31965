// Stand-in for Mapbox Maps SDK 10's camera animations plugin (not served): keeps its lifecycle listeners.
package com.mapbox.maps.plugin.animation

import com.mapbox.maps.MapView

interface CameraAnimationsLifecycleListener

class CameraAnimationsPlugin {
    val lifecycleListeners = mutableListOf<CameraAnimationsLifecycleListener>()

    fun addCameraAnimationsLifecycleListener(listener: CameraAnimationsLifecycleListener) {
        lifecycleListeners.add(listener)
    }
}

val MapView.camera: CameraAnimationsPlugin
    get() = cameraPlugin
