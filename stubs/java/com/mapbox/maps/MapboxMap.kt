// Stand-in for Mapbox Maps SDK 10's MapboxMap (not served; its renderer is native): keeps the camera and the
// loaded style, and projects coordinates to the view's pixels with one Web Mercator mapping (512-pixel tiles)
// around the camera, shared by pixelForCoordinate, coordinateForPixel and queryRenderedFeatures.
package com.mapbox.maps

import android.os.Handler
import android.os.Looper
import com.mapbox.bindgen.Expected
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.StyleContract
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.plugin.delegates.listeners.OnMapLoadErrorListener
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

class MapboxMap internal constructor(private val view: MapView) {
    var center: Point = Point.fromLngLat(0.0, 0.0)
        private set
    var zoom: Double = 0.0
        private set
    private var style: Style? = null
    private val styleWaiters = mutableListOf<Style.OnStyleLoaded>()

    fun setCamera(options: CameraOptions) {
        options.center?.let { center = it }
        options.zoom?.let { zoom = it }
    }

    /** The style loads on the main looper, after this call returns, as the renderer would. */
    fun loadStyle(
        styleExtension: StyleContract.StyleExtension,
        onStyleLoaded: Style.OnStyleLoaded? = null,
        onMapLoadErrorListener: OnMapLoadErrorListener? = null
    ) {
        // onMapLoadErrorListener is never called here, even for a URI that cannot be loaded; the
        // SDK calls it when the style fails to load.
        style = null
        Handler(Looper.getMainLooper()).post {
            val loaded = Style(styleExtension.styleUri)
            style = loaded
            onStyleLoaded?.onStyleLoaded(loaded)
            styleWaiters.toList().also { styleWaiters.clear() }.forEach { it.onStyleLoaded(loaded) }
        }
    }

    fun getStyle(): Style? = style

    fun getStyle(onStyleLoaded: Style.OnStyleLoaded) {
        style?.let { onStyleLoaded.onStyleLoaded(it) } ?: styleWaiters.add(onStyleLoaded)
    }

    private val worldSize: Double get() = 512.0 * 2.0.pow(zoom)
    private fun x(longitude: Double) = (longitude + 180.0) / 360.0 * worldSize
    private fun y(latitude: Double): Double {
        val phi = Math.toRadians(latitude)
        return (1.0 - ln(tan(phi) + 1.0 / Math.cos(phi)) / PI) / 2.0 * worldSize
    }

    fun pixelForCoordinate(coordinate: Point): ScreenCoordinate = ScreenCoordinate(
        view.width / 2.0 + x(coordinate.longitude()) - x(center.longitude()),
        view.height / 2.0 + y(coordinate.latitude()) - y(center.latitude())
    )

    fun coordinateForPixel(pixel: ScreenCoordinate): Point {
        val worldX = x(center.longitude()) + pixel.x - view.width / 2.0
        val worldY = y(center.latitude()) + pixel.y - view.height / 2.0
        val latitude = Math.toDegrees(2.0 * atan(exp(PI * (1.0 - 2.0 * worldY / worldSize))) - PI / 2.0)
        return Point.fromLngLat(worldX / worldSize * 360.0 - 180.0, latitude)
    }

    /** The point features of the queried layers' sources drawn within HIT_RADIUS pixels of the queried pixel. */
    fun queryRenderedFeatures(geometry: RenderedQueryGeometry, options: RenderedQueryOptions, callback: QueryFeaturesCallback) {
        val current = style ?: return callback.run(Expected.error("style is not loaded"))
        val at = geometry.screenCoordinate
        // Only point features within the radius match here, whatever the layer draws, so a line
        // layer never matches; the SDK hit-tests the shapes that each layer actually renders.
        val found = current.layers.filter { options.layerIds == null || it.layerId in options.layerIds }.flatMap { layer ->
            val source = current.sources[layer.sourceId] as? GeoJsonSource
            source?.data?.features().orEmpty().filter { feature ->
                val point = feature.geometry() as? Point
                point != null && pixelForCoordinate(point).let { hypot(it.x - at.x, it.y - at.y) <= HIT_RADIUS }
            }.map { QueriedFeature(it, layer.sourceId, null) }
        }
        callback.run(Expected.value(found))
    }

    companion object {
        const val HIT_RADIUS = 24.0
    }
}
