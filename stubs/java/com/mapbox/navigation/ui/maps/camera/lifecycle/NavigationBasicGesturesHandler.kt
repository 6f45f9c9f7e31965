// Stand-in for Mapbox Navigation SDK 2's gestures handler (not served): holds its camera.
package com.mapbox.navigation.ui.maps.camera.lifecycle

import com.mapbox.maps.plugin.animation.CameraAnimationsLifecycleListener
import com.mapbox.navigation.ui.maps.camera.NavigationCamera

/**
 * Does nothing on gestures; the Mapbox handler sets the camera to idle.
 */
class NavigationBasicGesturesHandler(val navigationCamera: NavigationCamera) : CameraAnimationsLifecycleListener
