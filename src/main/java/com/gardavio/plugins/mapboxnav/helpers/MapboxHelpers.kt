/*
 * Static helpers that wrap Mapbox Maps and Navigation SDK calls for this plugin. They load the
 * streets style, add GeoJSON sources with line and symbol layers styled from feature properties,
 * set navigation camera padding and button visibility, attach the location puck, play voice
 * instructions, render maneuvers, build the trip progress API and register map clicks. All members
 * sit in the companion object with @JvmStatic, so callers use them without an instance and no
 * state is kept between calls. The Style passed to loadStyle's callback is what the source and
 * layer helpers need. The viewport data source given padding by setViewportDataSource should be
 * the same one passed to getNavigationCamera.
 */
package com.gardavio.plugins.mapboxnav.helpers

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.mapbox.geojson.Point
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.Style
import com.mapbox.maps.extension.observable.eventdata.MapLoadingErrorEventData
import com.mapbox.maps.extension.style.StyleContract
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.expressions.dsl.generated.switchCase
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.generated.symbolLayer
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.style
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.animation.camera
import com.mapbox.maps.plugin.delegates.listeners.OnMapLoadErrorListener
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.navigation.base.TimeFormat
import com.mapbox.navigation.base.formatter.DistanceFormatterOptions
import com.mapbox.navigation.base.trip.model.RouteProgress
import com.mapbox.navigation.core.trip.session.LocationMatcherResult
import com.mapbox.navigation.core.trip.session.VoiceInstructionsObserver
import com.mapbox.navigation.ui.maneuver.api.MapboxManeuverApi
import com.mapbox.navigation.ui.maneuver.view.MapboxManeuverView
import com.mapbox.navigation.ui.maps.camera.NavigationCamera
import com.mapbox.navigation.ui.maps.camera.data.MapboxNavigationViewportDataSource
import com.mapbox.navigation.ui.maps.camera.lifecycle.NavigationBasicGesturesHandler
import com.mapbox.navigation.ui.maps.camera.state.NavigationCameraState
import com.mapbox.navigation.ui.maps.camera.view.MapboxRecenterButton
import com.mapbox.navigation.ui.maps.camera.view.MapboxRouteOverviewButton
import com.mapbox.navigation.ui.maps.location.NavigationLocationProvider
import com.mapbox.navigation.ui.tripprogress.api.MapboxTripProgressApi
import com.mapbox.navigation.ui.tripprogress.model.DistanceRemainingFormatter
import com.mapbox.navigation.ui.tripprogress.model.EstimatedTimeToArrivalFormatter
import com.mapbox.navigation.ui.tripprogress.model.PercentDistanceTraveledFormatter
import com.mapbox.navigation.ui.tripprogress.model.TimeRemainingFormatter
import com.mapbox.navigation.ui.tripprogress.model.TripProgressUpdateFormatter
import com.mapbox.navigation.ui.voice.api.MapboxSpeechApi
import com.mapbox.navigation.ui.voice.api.MapboxVoiceInstructionsPlayer
import com.gardavio.plugins.mapboxnav.mapboxnavplugin.R

/**
 * Extends Fragment, but only its companion members are used; the class defines no instance fields
 * or overrides.
 */
class MapboxHelpers : Fragment() {
    companion object {
        /**
         * Tag for Log output, used by the error listener in loadStyle.
         */
        val LOG_TAG = "MapboxHelpers"

        /**
         * Creates a GeoJSON source with no data under sourceId and registers it on the style. The
         * source is returned so the caller can push features into it later.
         */
        @JvmStatic
        fun addSource(style: Style, sourceId: String): GeoJsonSource {
            val geoJsonSource = geoJsonSource(sourceId)
            style.addSource(geoJsonSource)
            return geoJsonSource
        }

        /**
         * Looks up a source by id as a GeoJsonSource; the result is null when nothing matching is
         * found, so callers must handle null.
         */
        @JvmStatic
        fun getSource(style: Style, sourceId: String): GeoJsonSource? {
            return style.getSourceAs<GeoJsonSource>(sourceId)
        }

        /**
         * Returns the layer with this id, or null when the style has none.
         */
        @JvmStatic
        fun getLayer(style: Style, layerId: String): Layer? {
            return style.getLayer(layerId)
        }

        /**
         * Adds a line layer with round caps and joins. Its opacity, color and width are read from
         * each feature's "line-opacity", "line-color" and "line-width" properties, so one layer
         * can draw lines of different looks. For example, a feature with line-width 6 is drawn 6
         * pixels wide. Features lacking these properties get no value from the expression.
         */
        @JvmStatic
        fun addLineLayer(
            style: Style,
            layerId: String,
            sourceId: String
        ): LineLayer {
            val layer = lineLayer(layerId, sourceId) {
                lineCap(LineCap.ROUND)
                lineJoin(LineJoin.ROUND)
                lineOpacity(get { literal("line-opacity") })
                lineColor(get { literal("line-color") })
                lineWidth(get { literal("line-width") })
            }
            style.addLayer(layer)
            return layer
        }

        /**
         * Adds a symbol layer whose icon name comes from the feature property named by iconKey,
         * not from iconKey itself. With iconKey "icon" and a feature whose icon is "pin", the
         * image "pin" is drawn, so that image must exist in the style. Allowing overlap and
         * ignoring placement means colliding icons are still all shown. The anchor is read from
         * each feature's "icon-anchor".
         */
        @JvmStatic
        fun addSymbolLayer(
            style: Style,
            layerId: String,
            sourceId: String,
            iconKey: String
        ): SymbolLayer {
            val layer = symbolLayer(layerId, sourceId) {
                iconImage(get { literal(iconKey) })
                iconAllowOverlap(true)
                iconIgnorePlacement(true)
                iconAnchor(get { literal("icon-anchor") })
                // A selected feature uses "icon-size-selected" when it has one and otherwise falls
                // back to "icon-size". For example, with selected true, icon-size 1 and
                // icon-size-selected 1.5, the size is 1.5. With selected false, or when the
                // property is absent, the size is 1.
                iconSize(
                    switchCase {
                        eq { get { literal("selected") }; literal(true) }
                        switchCase {
                            has("icon-size-selected")
                            get {
                                literal("icon-size-selected")
                            }
                            get {
                                literal("icon-size")
                            }
                        }
                        get {
                            literal("icon-size")
                        }
                    }
                )
            }
            style.addLayer(layer)
            return layer
        }

        /**
         * Loading is asynchronous: loadedCallback receives the Style only after it has loaded. On
         * a load error the message is only logged and the callback is not called. The returned
         * extension describes the requested style, not a loaded one.
         */
        @JvmStatic
        fun loadStyle(
            mapboxMap: MapboxMap,
            loadedCallback: (Style) -> Unit
        ): StyleContract.StyleExtension {
            // The builder block is empty, so the extension carries only the style URI and adds no
            // sources or layers of its own.
            val styleExt: StyleContract.StyleExtension = style("mapbox://styles/mapbox/streets-v11") {
                // no additional style components
            }

            mapboxMap.loadStyle(
                styleExt,
                onStyleLoaded = { loadedCallback(it) },
                onMapLoadErrorListener = object : OnMapLoadErrorListener {
                    override fun onMapLoadError(eventData: MapLoadingErrorEventData) {
                        Log.e(
                            LOG_TAG,
                            "mapboxMap.loadStyle - OnMapLoadError : ${eventData.message}"
                        )
                    }
                }
            )

            return styleExt
        }

        /**
         * Converts padding given in density-independent units to pixels. EdgeInsets take top,
         * left, bottom, right in that order. At density 3, overview padding is 630 top, 120 left,
         * 420 bottom and 210 right. Following padding is 540 top and bottom and 120 left and
         * right.
         */
        @JvmStatic
        fun setViewportDataSource(
            context: Context,
            viewportDataSource: MapboxNavigationViewportDataSource
        ) {
            val pixelDensity = context.resources.displayMetrics.density
            val overviewPadding: EdgeInsets = EdgeInsets(
                210.0 * pixelDensity,
                40.0 * pixelDensity,
                140.0 * pixelDensity,
                70.0 * pixelDensity
            )
            val followingPadding: EdgeInsets = EdgeInsets(
                180.0 * pixelDensity,
                40.0 * pixelDensity,
                180.0 * pixelDensity,
                40.0 * pixelDensity
            )

            // Both paddings are stored on the data source that the navigation camera reads its
            // viewport from.
            viewportDataSource.followingPadding = followingPadding
            viewportDataSource.overviewPadding = overviewPadding
        }

        /**
         * Builds a navigation camera over the map and its camera plugin, driven by the given
         * viewport data source, and ties the two buttons' visibility to the camera state.
         */
        @JvmStatic
        fun getNavigationCamera(
            mapView: MapView,
            recenterButton: MapboxRecenterButton,
            routeOverviewButton: MapboxRouteOverviewButton,
            viewportDataSource: MapboxNavigationViewportDataSource
        ): NavigationCamera {
            // make sure to use the same DataSource
            val camera = NavigationCamera(
                mapView.getMapboxMap(),
                mapView.camera,
                viewportDataSource
            )

            // Passes camera animation lifecycle events to the gestures handler so user gestures
            // can interrupt the navigation camera's own movement.
            mapView.camera.addCameraAnimationsLifecycleListener(
                NavigationBasicGesturesHandler(camera)
            )
            // Exactly one button is visible at a time. While following, the overview button is
            // shown; in overview or idle, the recenter button is shown. INVISIBLE keeps each
            // button's layout space.
            camera.registerNavigationCameraStateChangeObserver { navigationCameraState: NavigationCameraState ->
                when (navigationCameraState) {
                    // the normal following mode
                    NavigationCameraState.TRANSITION_TO_FOLLOWING, NavigationCameraState.FOLLOWING -> {
                        recenterButton.visibility = View.INVISIBLE
                        routeOverviewButton.visibility = View.VISIBLE
                    }
                    // the overview and idle modes
                    NavigationCameraState.TRANSITION_TO_OVERVIEW, NavigationCameraState.OVERVIEW, NavigationCameraState.IDLE -> {
                        recenterButton.visibility = View.VISIBLE
                        routeOverviewButton.visibility = View.INVISIBLE
                    }
                }
            }
            return camera
        }

        /**
         * Sets a 2D puck using this plugin's bearing drawable, then feeds it from
         * navigationLocationProvider. The component is enabled last, after the puck and provider
         * are in place.
         */
        @JvmStatic
        fun addLocationPuckOnMapView(
            mapView: MapView,
            context: Context,
            navigationLocationProvider: NavigationLocationProvider
        ) {
            // add the puck
            val locationComponentPlugin = mapView.location
            locationComponentPlugin.locationPuck = LocationPuck2D(
                bearingImage = ContextCompat.getDrawable(
                    context,
                    R.drawable.mapbox_navigation_puck_icon
                )
            )
            locationComponentPlugin.setLocationProvider(navigationLocationProvider)
            locationComponentPlugin.enabled = true
        }

        /**
         * Forwards the map-matched enhanced location and its key points to the provider that
         * drives the puck. Call this on each location update or the puck stays where it is.
         */
        @JvmStatic
        fun navigationLocationProviderChangePosition(
            locationMatcherResult: LocationMatcherResult,
            navigationLocationProvider: NavigationLocationProvider
        ) {
            navigationLocationProvider.changePosition(
                locationMatcherResult.enhancedLocation,
                locationMatcherResult.keyPoints,
            )
        }

        /**
         * Returns an observer that turns each voice instruction into speech through speechApi and
         * plays it.
         */
        @JvmStatic
        fun getVoiceInstructionsObserver(
            speechApi: MapboxSpeechApi,
            voiceInstructionsPlayer: MapboxVoiceInstructionsPlayer
        ): VoiceInstructionsObserver {
            // observer that generates speech for each voice instruction and plays it
            return VoiceInstructionsObserver { voiceInstructions ->
                speechApi.generate(voiceInstructions) {
                    // On error the fallback announcement carried in the error is played; on
                    // success the generated announcement is played. Both pass a callback that
                    // hands the played value back to speechApi.clean once playback is done.
                    it.fold(
                        { error ->
                            // play the instruction via fallback text-to-speech engine
                            voiceInstructionsPlayer.play(
                                error.fallback,
                                { speechValue -> speechApi.clean(speechValue) }
                            )
                        },
                        { value ->
                            // play the generated announcement
                            voiceInstructionsPlayer.play(
                                value.announcement,
                                { speechValue -> speechApi.clean(speechValue) }
                            )
                        }
                    )
                }
            }
        }

        /**
         * Computes maneuvers for the current route progress. Errors are shown as a short toast and
         * leave the view unchanged.
         */
        @JvmStatic
        fun getManeuversFromRouteProgress(
            context: Context,
            maneuverView: MapboxManeuverView,
            maneuverApi: MapboxManeuverApi,
            routeProgress: RouteProgress
        ) {
            val maneuvers = maneuverApi.getManeuvers(routeProgress)

            maneuvers.fold(
                { error ->
                    Toast.makeText(
                        context,
                        error.errorMessage,
                        Toast.LENGTH_SHORT
                    ).show()
                },
                {
                    // The view is made visible on every success and never hidden here.
                    // renderManeuvers receives the whole result, not just the unwrapped value.
                    maneuverView.visibility = View.VISIBLE
                    maneuverView.renderManeuvers(maneuvers)
                }
            )
        }

        /**
         * Builds a trip progress API whose remaining distance uses the given formatter options.
         * Remaining time and ETA are formatted with the context, and the ETA does not force a 12-
         * or 24-hour clock.
         */
        @JvmStatic
        fun getTripProgressApi(
            context: Context,
            distanceFormatterOptions: DistanceFormatterOptions
        ): MapboxTripProgressApi {
            return MapboxTripProgressApi(
                TripProgressUpdateFormatter.Builder(context)
                    .distanceRemainingFormatter(
                        DistanceRemainingFormatter(distanceFormatterOptions)
                    )
                    .timeRemainingFormatter(
                        TimeRemainingFormatter(context)
                    )
                    .percentRouteTraveledFormatter(
                        PercentDistanceTraveledFormatter()
                    )
                    .estimatedTimeToArrivalFormatter(
                        EstimatedTimeToArrivalFormatter(context, TimeFormat.NONE_SPECIFIED)
                    )
                    .build()
            )
        }

        /*
        * this is to add features on map click event.
        * so we pass mapView and callback as parameters
        * */
        @JvmStatic
        fun addMapClickEvent(
            mapView: MapView,
            callback: (Point) -> Boolean
        ) {
            // The callback's Boolean is returned to the gestures plugin; true marks the click as
            // handled. The listener is never removed here, so each call adds another one.
            mapView.gestures
                .addOnMapClickListener(
                    object : OnMapClickListener {
                        override fun onMapClick(point: Point): Boolean {
                            return callback(point)
                        }
                    }
                )
        }
    }
}
