// Stand-in for Mapbox Maps SDK 10's MapView (not served; its renderer is native): a plain view that holds the
// map and its plugins, and turns a tap (down and up without moving) into a map click at the tapped coordinate.
package com.mapbox.maps

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.mapbox.maps.plugin.animation.CameraAnimationsPlugin
import com.mapbox.maps.plugin.gestures.GesturesPlugin
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val mapboxMap = MapboxMap(this)
    internal val gesturesPlugin = GesturesPlugin()
    internal val cameraPlugin = CameraAnimationsPlugin()
    internal val locationPlugin = LocationComponentPlugin()
    private var downX = 0f
    private var downY = 0f

    fun getMapboxMap(): MapboxMap = mapboxMap

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            // Only a tap reaches the map here: drags and pinches never move the camera, whereas
            // the SDK's gestures plugin pans and zooms the map on them.
            MotionEvent.ACTION_UP -> {
                val slop = ViewConfiguration.get(context).scaledTouchSlop
                if (Math.abs(event.x - downX) <= slop && Math.abs(event.y - downY) <= slop) {
                    val point = mapboxMap.coordinateForPixel(ScreenCoordinate(event.x.toDouble(), event.y.toDouble()))
                    gesturesPlugin.clickListeners.toList().any { it.onMapClick(point) }
                }
            }
        }
        return true
    }
}
