// Stand-in for Mapbox Navigation SDK 2's navigation camera (not served): keeps the state it was last asked for
// and tells its observers (at once on registration too); it does not move the map.
package com.mapbox.navigation.ui.maps.camera

import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.animation.CameraAnimationsPlugin
import com.mapbox.navigation.ui.maps.camera.data.MapboxNavigationViewportDataSource
import com.mapbox.navigation.ui.maps.camera.state.NavigationCameraState
import com.mapbox.navigation.ui.maps.camera.state.NavigationCameraStateChangedObserver

class NavigationCamera(
    val mapboxMap: MapboxMap,
    val cameraPlugin: CameraAnimationsPlugin,
    val viewportDataSource: MapboxNavigationViewportDataSource
) {
    var state = NavigationCameraState.IDLE
        private set
    private val observers = mutableListOf<NavigationCameraStateChangedObserver>()

    fun registerNavigationCameraStateChangeObserver(observer: NavigationCameraStateChangedObserver) {
        observers.add(observer)
        observer.onNavigationCameraStateChanged(state)
    }

    fun requestNavigationCameraToFollowing() =
        moveTo(NavigationCameraState.TRANSITION_TO_FOLLOWING, NavigationCameraState.FOLLOWING)

    fun requestNavigationCameraToOverview() =
        moveTo(NavigationCameraState.TRANSITION_TO_OVERVIEW, NavigationCameraState.OVERVIEW)

    /**
     * Both states are reported at once, with no animation; the Mapbox camera stays in the
     * transition state until its animation ends.
     */
    private fun moveTo(vararg states: NavigationCameraState) {
        if (state == states.last()) return
        for (next in states) {
            state = next
            observers.toList().forEach { it.onNavigationCameraStateChanged(next) }
        }
    }
}
