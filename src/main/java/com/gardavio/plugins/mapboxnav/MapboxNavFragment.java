/*
 * Runs a turn-by-turn navigation screen inside an Android fragment and reports what happens to
 * JavaScript through the MapboxNav plugin singleton. onCreateView inflates the layout.
 * onViewCreated reuses or creates the shared MapboxNavigation, builds the maneuver, trip-progress,
 * speech, speed-limit, route-line and arrow components, and loads the map style; if the plugin
 * holds a selected route once the style is ready, navigation starts. The registered observers then
 * drive the camera, the UI widgets and the JS events for progress, off-route and arrival, while
 * addSymbols and addLines keep feature collections that are copied into GeoJSON sources on the
 * map. Access token, voice language, simulate mode and style data all come from the plugin
 * singleton, and stopNavigation or onDestroy take the session down.
 */
package com.gardavio.plugins.mapboxnav;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.getcapacitor.JSObject;
import com.google.gson.Gson;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.bindgen.Expected;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.QueriedFeature;
import com.mapbox.maps.QueryFeaturesCallback;
import com.mapbox.maps.RenderedQueryGeometry;
import com.mapbox.maps.RenderedQueryOptions;
import com.mapbox.maps.ResourceOptionsManager;
import com.mapbox.maps.ScreenCoordinate;
import com.mapbox.maps.Style;
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource;
import com.mapbox.navigation.base.formatter.DistanceFormatterOptions;
import com.mapbox.navigation.base.options.NavigationOptions;
import com.mapbox.navigation.base.speed.model.SpeedLimit;
import com.mapbox.navigation.base.trip.model.RouteLegProgress;
import com.mapbox.navigation.base.trip.model.RouteProgress;
import com.mapbox.navigation.core.MapboxNavigation;
import com.mapbox.navigation.core.MapboxNavigationProvider;
import com.mapbox.navigation.core.arrival.ArrivalObserver;
import com.mapbox.navigation.core.formatter.MapboxDistanceFormatter;
import com.mapbox.navigation.core.replay.MapboxReplayer;
import com.mapbox.navigation.core.replay.ReplayLocationEngine;
import com.mapbox.navigation.core.replay.history.ReplayEventBase;
import com.mapbox.navigation.core.replay.route.ReplayRouteMapper;
import com.mapbox.navigation.core.reroute.RerouteController;
import com.mapbox.navigation.core.reroute.RerouteState;
import com.mapbox.navigation.core.trip.session.LocationMatcherResult;
import com.mapbox.navigation.core.trip.session.LocationObserver;
import com.mapbox.navigation.core.trip.session.OffRouteObserver;
import com.mapbox.navigation.core.trip.session.RouteProgressObserver;
import com.mapbox.navigation.core.trip.session.VoiceInstructionsObserver;
import com.mapbox.navigation.ui.base.util.MapboxNavigationConsumer;
import com.mapbox.navigation.ui.maneuver.api.MapboxManeuverApi;
import com.mapbox.navigation.ui.maneuver.view.MapboxManeuverView;
import com.mapbox.navigation.ui.maps.camera.NavigationCamera;
import com.mapbox.navigation.ui.maps.camera.data.MapboxNavigationViewportDataSource;
import com.mapbox.navigation.ui.maps.camera.view.MapboxRecenterButton;
import com.mapbox.navigation.ui.maps.camera.view.MapboxRouteOverviewButton;
import com.mapbox.navigation.ui.maps.location.NavigationLocationProvider;
import com.mapbox.navigation.ui.maps.route.arrow.api.MapboxRouteArrowApi;
import com.mapbox.navigation.ui.maps.route.arrow.api.MapboxRouteArrowView;
import com.mapbox.navigation.ui.maps.route.arrow.model.InvalidPointError;
import com.mapbox.navigation.ui.maps.route.arrow.model.RouteArrowOptions;
import com.mapbox.navigation.ui.maps.route.arrow.model.UpdateManeuverArrowValue;
import com.mapbox.navigation.ui.maps.route.line.api.MapboxRouteLineApi;
import com.mapbox.navigation.ui.maps.route.line.api.MapboxRouteLineView;
import com.mapbox.navigation.ui.maps.route.line.model.MapboxRouteLineOptions;
import com.mapbox.navigation.ui.maps.route.line.model.RouteLine;
import com.mapbox.navigation.ui.maps.route.line.model.RouteLineError;
import com.mapbox.navigation.ui.maps.route.line.model.RouteSetValue;
import com.mapbox.navigation.ui.speedlimit.api.MapboxSpeedLimitApi;
import com.mapbox.navigation.ui.speedlimit.model.SpeedLimitFormatter;
import com.mapbox.navigation.ui.speedlimit.view.MapboxSpeedLimitView;
import com.mapbox.navigation.ui.tripprogress.api.MapboxTripProgressApi;
import com.mapbox.navigation.ui.tripprogress.view.MapboxTripProgressView;
import com.mapbox.navigation.ui.voice.api.MapboxSpeechApi;
import com.mapbox.navigation.ui.voice.api.MapboxVoiceInstructionsPlayer;
import com.mapbox.navigation.ui.voice.model.SpeechVolume;
import com.mapbox.navigation.ui.voice.view.MapboxSoundButton;
import com.gardavio.plugins.mapboxnav.helpers.MapboxHelpers;
import com.gardavio.plugins.mapboxnav.mapboxnavplugin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * This fragment handles mapbox navigation.
 */
public class MapboxNavFragment extends Fragment {
    public static final String LOG_TAG = "MapboxNavFragment";
    public static final int MAPBOX_PADDING_LEFT = 50;
    public static final int MAPBOX_PADDING_RIGHT = 50;
    public static final int MAPBOX_PADDING_BOTTOM = 164;
    public static final int MAPBOX_PADDING_TOP = 174;

    /**
     * Of these property keys, SYMBOL_ICON_IMAGE is the one updateSymbols hands to addSymbolLayer
     * as the icon property name.
     */
    private static final String SYMBOL_ICON_IMAGE = "icon-image";
    private static final String SYMBOL_ICON_SIZE = "icon-size";
    private static final String SYMBOL_ICON_SIZE_SELECTED = "icon-size-selected";
    private static final String SYMBOL_ICON_ANCHOR = "icon-anchor";
    private static final String SYMBOL_ICON_IGNORE_PLACEMENT = "icon-ignore-placement";
    private static final String SYMBOL_ICON_ALLOW_OVERLAP = "icon-allow-overlap";
    private static final String LINE_COLOR_PROPERTY = "line-color";
    private static final String LINE_OPACITY_PROPERTY = "line-opacity";
    private static final String LINE_WIDTH_PROPERTY = "line-width";

    /**
     * Created with the fragment. In simulate mode it backs the ReplayLocationEngine passed to
     * NavigationOptions. startSimulation loads route events into it, and stopNavigation calls
     * finish on it.
     */
    private MapboxReplayer mapboxReplayer = new MapboxReplayer();
    private MapboxMap mapboxMap;
    private MapView mapView;

    ImageView navigationStopButton;
    MapboxRecenterButton recenterButton;
    MapboxRouteOverviewButton routeOverviewButton;
    private NavigationCamera navigationCamera;
    private CardView tripProgressCard;

    /**
     * Holds the latest fix; both raw and map-matched updates overwrite it.
     * sendOnProgressChangeEvent reads it on its own thread, and it is null until the first
     * location update arrives.
     */
    private Location currentLocation;
    /**
     * These margins are handed to MarginLayoutParams, so they are pixel values. They stay at these
     * defaults unless setViewStyles finds overrides in the plugin's styleData.
     */
    public int globalViewBtnMarginBottom = 304;
    public int globalViewBtnMarginRight = 24;
    public int recenterViewBtnMarginRight = 24;
    public int recenterViewBtnMarginBottom = 304;
    public int soundBtnMarginBottom = 24;
    public int soundBtnMarginRight = 24;
    public int speedLimitViewMarginBottom = 304;
    public int speedLimitViewMarginLeft = 24;
    /**
     * setViewStyles overwrites this with the plugin's showSummaryBottomSheet, and
     * onFirstRouteProgressReceived uses it to show or hide the trip progress card.
     */
    public boolean showTripProgressCard = true;
    /**
     * Feeds location updates to the location puck on the map.
     */
    private NavigationLocationProvider navigationLocationProvider = new NavigationLocationProvider();
    /**
     * Generates updates for the [MapboxManeuverView] to display the upcoming maneuver instructions
     * and remaining distance to the maneuver point.
     */
    private MapboxManeuverApi maneuverApi;
    /**
     * Generates updates for the [MapboxTripProgressView] that include remaining time and distance to the
     * destination.
     */
    private MapboxTripProgressApi tripProgressApi;
    /**
     * Generates updates for the [MapboxRouteArrowView] with the geometries and properties of maneuver
     * arrows that should be drawn on the map.
     */
    private MapboxRouteArrowApi routeArrowApi = new MapboxRouteArrowApi();
    /**
     * Generates updates for the [MapboxSpeechApi] to transform
     * voice instruction text to speech.
     */
    private MapboxSpeechApi speechApi;
    /**
     * Plays the synthesized audio files from speechApi through the device speakers.
     */
    private MapboxVoiceInstructionsPlayer voiceInstructionsPlayer;
    private MapboxSoundButton soundButton;

    private VoiceInstructionsObserver voiceInstructionsObserver;

    /**
     * The sound button click passes the negation of this flag to muteOrUnMute, so each click
     * toggles between muted and unmuted.
     */
    private boolean isVoiceInstructionsMuted = false;

    private MapboxManeuverView maneuverView;
    private MapboxTripProgressView tripProgressView;

    /**
     * Every onLocationChanged, onRouteChanged or onRouteProgressChanged call below is followed by
     * evaluate(), which recomputes the viewport data that the navigation camera reads.
     */
    private MapboxNavigationViewportDataSource viewportDataSource;

    /**
     * API that provides an instance of Mapbox Navigation.
     */
    public MapboxNavigation mapboxNavigation;

    /**
     * All three speed limit members are set in initNavigationComponents. updateSpeedLimit uses
     * them from the location observer.
     */
    private SpeedLimitFormatter speedLimitFormatter;
    private MapboxSpeedLimitView speedLimitView;
    private MapboxSpeedLimitApi speedLimitApi;

    /**
     * Only the change into the off-route state reaches JS, as onOffRoute with offRoute true.
     * Coming back onto the route sends nothing.
     */
    private OffRouteObserver offRouteObserver = new OffRouteObserver() {
        @Override
        public void onOffRouteStateChanged(boolean isOffRoute) {
            if (isOffRoute == true) {
                Log.d(LOG_TAG, "onOffRouteStateChanged : param offRoute: " + isOffRoute);
                MapboxNav.getInstance().sendEventToJs("onOffRoute", new JSObject().put("offRoute", isOffRoute));
            }
        }
    };

    /**
     * Gates the one-time camera centering in firstLocationUpdateReceived. Within this fragment it
     * is set once and never cleared.
     */
    private boolean firstLocationUpdateReceived = false;
    private LocationObserver locationObserver = new LocationObserver() {
        @Override
        public void onNewRawLocation(@NonNull Location rawLocation) { // This is the last raw location update received from the location engine
            currentLocation = rawLocation;
        }

        @Override
        public void onNewLocationMatcherResult(@NonNull LocationMatcherResult locationMatcherResult) { // this is the last processed location update match by the map matching algorithm
            // The map-matched location replaces whatever the raw callback stored, so after both
            // callbacks currentLocation holds the enhanced fix.
            Location enhancedLocation = locationMatcherResult.getEnhancedLocation();
            currentLocation = enhancedLocation;
            MapboxHelpers.navigationLocationProviderChangePosition(locationMatcherResult, navigationLocationProvider); // Control the location puck positioning
            // The first matched fix centers the camera directly. After that, only the viewport
            // data source moves the camera.
            if (!firstLocationUpdateReceived) {
                firstLocationUpdateReceived(currentLocation);
            }
            // viewportDataSource is built in initNavigationComponents, and this observer is
            // registered later in startNavigation, so the data source exists by the time this
            // runs.
            viewportDataSource.onLocationChanged(currentLocation);
            viewportDataSource.evaluate();
            // The matcher result may carry no speed limit. updateSpeedLimit handles null by hiding
            // the sign.
            SpeedLimit speedLimit = locationMatcherResult.getSpeedLimit();
            updateSpeedLimit(speedLimit);
        }
    };

    /**
     * Hides the sign when there is no limit or no km/h value, and otherwise makes it visible and
     * renders the value formatted by speedLimitApi. Any exception is logged instead of thrown, so
     * a rendering problem does not propagate into the location observer callback.
     */
    private void updateSpeedLimit(SpeedLimit speedLimit) {
        try {
            if (speedLimit == null || speedLimit.getSpeedKmph() == null) {
                speedLimitView.setVisibility(View.INVISIBLE);
                return;
            }

            speedLimitView.setVisibility(View.VISIBLE);
            speedLimitView.render(speedLimitApi.updateSpeedLimit(speedLimit));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception on speed limit update :" + e.getMessage(), e);
        }
    }

    /**
     * Gates onFirstRouteProgressReceived, so the trip progress card visibility is set once, on the
     * first progress update.
     */
    private boolean firstRouteProgressReceived = false;
    private RouteProgressObserver routeProgressObserver = new RouteProgressObserver() {
        @Override
        public void onRouteProgressChanged(@NonNull RouteProgress routeProgress) {
            // update the camera position to account for the progressed fragment of the route
            viewportDataSource.onRouteProgressChanged(routeProgress);
            viewportDataSource.evaluate();
            // The style can be null while it is still loading. In that case the maneuver arrow is
            // skipped for this update and the rest of the UI still refreshes.
            Style style = mapboxMap.getStyle();
            if (style != null) {
                // The Expected holds either an InvalidPointError or the arrow geometry, and
                // renderManeuverUpdate receives it unchanged.
                Expected<InvalidPointError, UpdateManeuverArrowValue> arrowUpdate = routeArrowApi.addUpcomingManeuverArrow(routeProgress);
                routeArrowView.renderManeuverUpdate(style, arrowUpdate);
            }
            // feed the route progress information into the UI components
            MapboxHelpers.getManeuversFromRouteProgress(getContext(), maneuverView, maneuverApi, routeProgress);
            if (!firstRouteProgressReceived) {
                onFirstRouteProgressReceived();
            }
            // Trip progress is rendered after the first-progress check, so the card visibility is
            // already decided when its content first appears.
            tripProgressView.render(tripProgressApi.getTripProgress(routeProgress));

            // The progress event is sent from a separate thread so the callback returns quickly
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The runnable captures this routeProgress, but it reads currentLocation from
                    // the field when the thread runs. The location sent is therefore whatever was
                    // stored at that moment.
                    sendOnProgressChangeEvent(routeProgress);
                }
            });
            t.start();
        }
    };

    /**
     * Only final destination arrival is forwarded to JS. Leg start and waypoint arrival are
     * received and ignored.
     */
    ArrivalObserver arrivalObserver = new ArrivalObserver() {
        @Override
        public void onFinalDestinationArrival(@NonNull RouteProgress routeProgress) {
            // The payload is whatever the plugin's createJsObject builds from the full
            // RouteProgress.
            MapboxNav.getInstance().sendEventToJs("onFinalDestinationArrival", MapboxNav.getInstance().createJsObject(routeProgress));
        }

        @Override
        public void onNextRouteLegStart(@NonNull RouteLegProgress routeLegProgress) {
            // do nothing
        }

        @Override
        public void onWaypointArrival(@NonNull RouteProgress routeProgress) {
            // do nothing
        }
    };

    /**
     * Placemarks and lines added from the plugin. Each stays null until addSymbols or addLines is
     * given data or clearFirst. updateSymbols and updateLines copy the current features into a new
     * collection before pushing it to the map.
     */
    private FeatureCollection featureCollectionSymbols;
    private FeatureCollection featureCollectionLines;

    /**
     * handleMapClick limits its query to this layer id, and updateSymbols creates the layer and
     * source under these ids the first time it runs.
     */
    private static final String symbolsLayerId = "symbols-layer";
    private static final String symbolsSourceId = "symbols-source";

    /**
     * The framework recreates fragments through a public no-argument constructor, so configuration
     * comes from the plugin singleton rather than from constructor arguments.
     */
    public MapboxNavFragment() {
        // leaving empty on purpose
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on every destroy, including after stopNavigation has removed the fragment, so JS always
     * gets onCancelNavigation with no payload. A fragment destroyed without stopNavigation releases
     * its observers and voice player here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapboxNavigation != null) {
            mapboxNavigation.unregisterArrivalObserver(arrivalObserver);
            mapboxNavigation.unregisterOffRouteObserver(offRouteObserver);
            mapboxNavigation.unregisterLocationObserver(locationObserver);
            mapboxNavigation.unregisterRouteProgressObserver(routeProgressObserver);
            // voiceInstructionsObserver is only assigned in initNavigationComponents. It is still
            // null if the view setup never got that far.
            if (voiceInstructionsObserver != null) {
                mapboxNavigation.unregisterVoiceInstructionsObserver(voiceInstructionsObserver);
            }
        }
        // The player is likewise created in initNavigationComponents. If stopNavigation already
        // ran, this is a second shutdown call on it.
        if (voiceInstructionsPlayer != null) {
            voiceInstructionsPlayer.shutdown();
        }
        // The running flag is cleared here as well as in stopNavigation, which covers a fragment
        // destroyed without stopNavigation.
        MapboxNav.getInstance().isNavigationRunning = false;
        MapboxNav.getInstance().sendEventToJs("onCancelNavigation", null);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /**
     * Returns a NavigationFragment
     */
    public static MapboxNavFragment newInstance() {
        // Builds the fragment without arguments; all setup comes later from the plugin singleton
        // during onViewCreated.
        return new MapboxNavFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ResourceOptionsManager.Companion.getDefault(getContext(), MapboxNav.getInstance().mapboxAccessToken);

        // The call above registers the plugin's access token as the default resource option before
        // the layout, which contains the MapView, is inflated.
        return inflater.inflate(R.layout.va_navigation_view_layout,
                container, false);
    }

    /**
     * Applies margins and colors from the plugin's styleData map. Margins must be Double values:
     * the cast unboxes and truncates, so 304.7 becomes 304, and an Integer value throws
     * ClassCastException. Colors must be strings that Color.parseColor accepts, such as "#FF0000".
     * Without styleData only the default margins are applied. A bad value throws, is logged, and
     * skips every setting after it.
     */
    private void setViewStyles(View view) {
        try {
            // This is read before the null check, so the card preference is taken from the plugin
            // even when no style data exists.
            showTripProgressCard = MapboxNav.getInstance().showSummaryBottomSheet;
            Map<String, Object> styleData = MapboxNav.getInstance().styleData;
            if (styleData == null) {
                applyBtnsMargins();
                return;
            }

            // use style data previously saved
            if (styleData.get("globalViewBtnMarginBottom") != null)
                this.globalViewBtnMarginBottom = (int) (double) styleData.get("globalViewBtnMarginBottom");
            if (styleData.get("globalViewBtnMarginRight") != null)
                this.globalViewBtnMarginRight = (int) (double) styleData.get("globalViewBtnMarginRight");
            if (styleData.get("recenterViewBtnMarginBottom") != null)
                recenterViewBtnMarginBottom = (int) (double) styleData.get("recenterViewBtnMarginBottom");
            if (styleData.get("recenterViewBtnMarginRight") != null)
                recenterViewBtnMarginRight = (int) (double) styleData.get("recenterViewBtnMarginRight");
            if (styleData.get("soundBtnMarginBottom") != null)
                soundBtnMarginBottom = (int) (double) styleData.get("soundBtnMarginBottom");
            if (styleData.get("soundBtnMarginRight") != null)
                soundBtnMarginRight = (int) (double) styleData.get("soundBtnMarginRight");
            if (styleData.get("speedLimitViewMarginBottom") != null)
                speedLimitViewMarginBottom = (int) (double) styleData.get("speedLimitViewMarginBottom");
            if (styleData.get("speedLimitViewMarginLeft") != null)
                speedLimitViewMarginLeft = (int) (double) styleData.get("speedLimitViewMarginLeft");
            // Margins are applied once, after all overrides and before any color. A color that
            // fails to parse then still leaves the margins in place.
            applyBtnsMargins();

            // Color.parseColor throws IllegalArgumentException on an unknown color string, and the
            // catch below logs it.
            if (styleData.get("stopNavigationButtonColor") != null)
                navigationStopButton.setColorFilter(Color.parseColor((String) styleData.get("stopNavigationButtonColor")));

            if (styleData.get("arrivalTimeTextColor") != null) {
                // These ids refer to children inside the trip progress view's own layout, looked
                // up on that view rather than on the fragment root.
                TextView estimatedTimeToArriveText = tripProgressView.findViewById(R.id.estimatedTimeToArriveText);
                estimatedTimeToArriveText.setTextColor(Color.parseColor((String) styleData.get("arrivalTimeTextColor")));
            }
            if (styleData.get("distanceRemainingTextColor") != null) {
                TextView distanceRemainingText = tripProgressView.findViewById(R.id.distanceRemainingText);
                distanceRemainingText.setTextColor(Color.parseColor((String) styleData.get("distanceRemainingTextColor")));
            }
            if (styleData.get("timeRemainingTextColor") != null) {
                TextView timeRemainingText = tripProgressView.findViewById(R.id.timeRemainingText);
                timeRemainingText.setTextColor(Color.parseColor((String) styleData.get("timeRemainingTextColor")));
            }
            // One color is parsed three times and applied to the step distance, primary text and
            // secondary text of the maneuver view.
            if (styleData.get("instructionsTextColor") != null) {
                TextView stepDistance = maneuverView.findViewById(R.id.stepDistance);
                TextView primaryManeuverText = maneuverView.findViewById(R.id.primaryManeuverText);
                TextView secondaryManeuverText = maneuverView.findViewById(R.id.secondaryManeuverText);
                stepDistance.setTextColor(Color.parseColor((String) styleData.get("instructionsTextColor")));
                primaryManeuverText.setTextColor(Color.parseColor((String) styleData.get("instructionsTextColor")));
                secondaryManeuverText.setTextColor(Color.parseColor((String) styleData.get("instructionsTextColor")));
            }
            if (styleData.get("maneuverInstructionsColor") != null) {
                ImageView maneuverIcon = maneuverView.findViewById(R.id.maneuverIcon);
                maneuverIcon.setColorFilter(Color.parseColor((String) styleData.get("maneuverInstructionsColor")));
            }
            if (styleData.get("maneuverInstructionsBackgroundColor") != null) {
                View mainManeuverLayout = maneuverView.findViewById(R.id.mainManeuverLayout);
                mainManeuverLayout.setBackgroundColor(Color.parseColor((String) styleData.get("maneuverInstructionsBackgroundColor")));
            }
            if (styleData.get("subInstructionsTextColor") != null) {
                TextView subManeuverText = maneuverView.findViewById(R.id.subManeuverText);
                subManeuverText.setTextColor(Color.parseColor((String) styleData.get("subInstructionsTextColor")));
            }
            if (styleData.get("subManeuverInstructionsColor") != null) {
                ImageView subManeuverIcon = maneuverView.findViewById(R.id.subManeuverIcon);
                subManeuverIcon.setColorFilter(Color.parseColor((String) styleData.get("subManeuverInstructionsColor")));
            }
            if (styleData.get("subManeuverInstructionsBackgroundColor") != null) {
                View subManeuverLayout = maneuverView.findViewById(R.id.subManeuverLayout);
                subManeuverLayout.setBackgroundColor(Color.parseColor((String) styleData.get("subManeuverInstructionsBackgroundColor")));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Top margins are always 0. The three buttons take right and bottom margins, and the speed
     * limit view takes left and bottom.
     */
    private void applyBtnsMargins() {
        setMargins(routeOverviewButton, 0, 0, globalViewBtnMarginRight, globalViewBtnMarginBottom);
        setMargins(recenterButton, 0, 0, recenterViewBtnMarginRight, recenterViewBtnMarginBottom);
        setMargins(soundButton, 0, 0, soundBtnMarginRight, soundBtnMarginBottom);
        setMargins(speedLimitView, speedLimitViewMarginLeft, 0, 0, speedLimitViewMarginBottom);
    }

    /**
     * Does nothing when the view's layout params carry no margins. For margin-relative params,
     * left and right become start and end and the absolute sides are set to zero; otherwise all
     * four sides are set directly. For example, setMargins(v, 24, 0, 0, 304) gives start 24 and
     * bottom 304 in a relative layout, and left 24 and bottom 304 otherwise.
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (layoutParams.isMarginRelative()) {
            layoutParams.setMarginStart(left);
            layoutParams.setMarginEnd(right);
            layoutParams.setMargins(0, top, 0, bottom);
        } else {
            layoutParams.setMargins(left, top, right, bottom);
        }

        // Without a new layout pass the changed margins would not show until something else
        // triggers one.
        view.requestLayout();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            mapView = view.findViewById(R.id.mapView); // Mapbox map
            mapboxMap = mapView.getMapboxMap();
            // The location puck is wired to navigationLocationProvider, which the location
            // observer later moves through MapboxHelpers.navigationLocationProviderChangePosition.
            MapboxHelpers.addLocationPuckOnMapView(mapView, getContext(), navigationLocationProvider);

            // MapboxNavigationProvider holds a single shared instance. If one already exists it is
            // reused as is, so the token and simulate mode below only take effect when the
            // instance is created here.
            if (MapboxNavigationProvider.isCreated()) {
                Log.w(LOG_TAG, "onViewCreated - MapboxNavigation was already created");
                mapboxNavigation = MapboxNavigationProvider.retrieve();
            } else {
                NavigationOptions.Builder builder = new NavigationOptions.Builder(getContext());
                builder.accessToken(MapboxNav.getInstance().mapboxAccessToken);
                // The replay engine replaces the default location engine only in simulate mode.
                // Otherwise NavigationOptions keeps its own engine.
                if (MapboxNav.getInstance().simulateMode) {
                    builder.locationEngine(new ReplayLocationEngine(mapboxReplayer));
                }
                NavigationOptions navOptions = builder.build();
                mapboxNavigation = MapboxNavigationProvider.create(navOptions);
            }

            // This must follow the step above, because initNavigationComponents reads the distance
            // formatter options from mapboxNavigation.
            initNavigationComponents(view);

            // load map style
            if (mapboxMap != null) {
                // The rest of the setup continues in onMapStyleLoaded once the style is loaded.
                MapboxHelpers.loadStyle(mapboxMap, new Function1<Style, Unit>() {
                    @Override
                    public Unit invoke(Style style) {
                        return onMapStyleLoaded(style);
                    }
                });
            }
        } catch (Exception e) {
            // Any failure here is only logged, and setup stops at the step that threw.
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds the components in dependency order: the viewport data source before the camera,
     * mapboxNavigation's distance options before the maneuver and trip progress APIs, the speech
     * API and player before the voice observer, and the view lookups before muteOrUnMute, the
     * click handlers and setViewStyles.
     */
    private void initNavigationComponents(View view) {
        // The plugin keeps this map reference so it can reach the navigation map itself.
        MapboxNav.getInstance().navigationMapboxMap = mapboxMap; //save reference to use on plugin

        // The viewport data source is handed to MapboxHelpers.setViewportDataSource and then to
        // getNavigationCamera, so the camera follows whatever this source evaluates.
        viewportDataSource = new MapboxNavigationViewportDataSource(mapView.getMapboxMap());
        MapboxHelpers.setViewportDataSource(getContext(), viewportDataSource);

        recenterButton = view.findViewById(R.id.recenter);
        routeOverviewButton = view.findViewById(R.id.routeOverview);
        // Handle camera animations
        navigationCamera = MapboxHelpers.getNavigationCamera(mapView, recenterButton, routeOverviewButton, viewportDataSource);

        RouteArrowOptions routeArrowOptions = new RouteArrowOptions.Builder(getContext()).build();
        routeArrowView = new MapboxRouteArrowView(routeArrowOptions);

        DistanceFormatterOptions distanceFormatterOptions = mapboxNavigation.getNavigationOptions().getDistanceFormatterOptions();
        maneuverApi = new MapboxManeuverApi(new MapboxDistanceFormatter(distanceFormatterOptions));
        tripProgressApi = MapboxHelpers.getTripProgressApi(getContext(), distanceFormatterOptions);
        // new Locale(...).getLanguage() lowercases the plugin's language string, so "EN" becomes
        // "en". The speech API and the player get the same value.
        speechApi = new MapboxSpeechApi(getContext(), MapboxNav.getInstance().mapboxAccessToken, new Locale(MapboxNav.getInstance().voiceLanguage).getLanguage());
        voiceInstructionsPlayer = new MapboxVoiceInstructionsPlayer(getContext(), MapboxNav.getInstance().mapboxAccessToken, new Locale(MapboxNav.getInstance().voiceLanguage).getLanguage());

        speedLimitFormatter = new SpeedLimitFormatter(getContext());
        speedLimitApi = new MapboxSpeedLimitApi(speedLimitFormatter);

        // Initialize voice instructions observer
        voiceInstructionsObserver = MapboxHelpers.getVoiceInstructionsObserver(speechApi, voiceInstructionsPlayer);

        // initialize map center
        Point mapCenter = Point.fromLngLat(2.579044, 46.801458);
        // Point.fromLngLat takes longitude first. This fixed view at zoom 5 stays until the first
        // matched location recenters the camera.
        CameraOptions cameraPosition = new CameraOptions.Builder()
                .center(mapCenter)
                .zoom(5.0)
                .build();
        mapboxMap.setCamera(cameraPosition);

        // route line drawn below the road labels, with the travelled part vanishing
        MapboxRouteLineOptions routeLineOptions = new MapboxRouteLineOptions.Builder(getContext())
                .withRouteLineBelowLayerId("road-label")
                .withVanishingRouteLineEnabled(true)
                .build();
        // The API and the view share one options object, so the line data the API produces matches
        // the layers the view draws into.
        routeLineApi = new MapboxRouteLineApi(routeLineOptions);
        routeLineView = new MapboxRouteLineView(routeLineOptions);
        maneuverView = view.findViewById(R.id.maneuverView);
        tripProgressView = view.findViewById(R.id.tripProgressView);
        navigationStopButton = view.findViewById(R.id.stop);
        soundButton = view.findViewById(R.id.soundButton);
        speedLimitView = view.findViewById(R.id.speedLimitView);
        tripProgressCard = view.findViewById(R.id.tripProgressCard);

        // Do not render the list of upcoming maneuvers
        maneuverView.setUpcomingManeuverRenderingEnabled(false);

        // Current voice instructions (i.e. mute/unmute)
        muteOrUnMute(!MapboxNav.getInstance().voiceInstructions, false);

        // Handlers are attached only after every view above is found, because each click handler
        // uses one of those views.
        registerComponentsEventHandlers();

        //Style Components
        setViewStyles(view);
    }

    /**
     * Each button calls into camera or navigation state: stop runs stopNavigation, recenter
     * switches the camera to following, overview switches it to overview, and sound toggles mute
     * with animation.
     */
    private void registerComponentsEventHandlers() {
        navigationStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopNavigation();
            }
        });

        recenterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigationCamera.requestNavigationCameraToFollowing();
            }
        });

        routeOverviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigationCamera.requestNavigationCameraToOverview();
            }
        });

        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                muteOrUnMute(!isVoiceInstructionsMuted, true);
            }
        });
    }

    /**
     * Sends onMapReady before anything else, so JS hears about it even when no route is selected
     * or starting fails. startNavigation catches its own exceptions, so the click handler is still
     * installed after a failed start. Returns null because the Kotlin Function1 caller expects
     * Unit.
     */
    private Unit onMapStyleLoaded(final Style style) {
        // Ready to start navigation
        MapboxNav.getInstance().sendEventToJs("onMapReady", null);
        try {
            if (MapboxNav.getInstance().selectedRoute != null) {
                startNavigation(MapboxNav.getInstance().selectedRoute);
                // The map is fetched again from the view after navigation starts, keeping the
                // field tied to this MapView.
                mapboxMap = mapView.getMapboxMap();
            }
            // Add map click event controller
            MapboxHelpers.addMapClickEvent(mapView, new Function1<Point, Boolean>() {
                @Override
                public Boolean invoke(Point point) {
                    return handleMapClick(point);
                }
            });
        } catch (Exception exception) {
            Log.e(LOG_TAG, "onMapStyleLoaded(): could not start navigation", exception);
        }

        return null;
    }

    /**
     * The request code is not checked. The first granted entry reruns startNavigation with the
     * plugin's selected route, which sets the route again before the permission check, now
     * passing, lets the trip session start. If nothing is granted, nothing happens and navigation
     * stays stopped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.i(LOG_TAG, "onRequestPermissionsResult triggered, data: requestCode=" + requestCode + ", permissions=" + new Gson().toJson(permissions) + ", grantResults=" + grantResults);
        // Either location permission is enough, as in startNavigation's own check
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                startNavigation(MapboxNav.getInstance().selectedRoute);
                return;
            }
        }
    }

    /**
     * Stores the new state and then sets the player volume to 0 or 1. With animate the button uses
     * its extend variant with 1000 as the duration; the initial call from initNavigationComponents
     * passes false, so it switches without animation.
     */
    private void muteOrUnMute(boolean isVoiceInstructionsMuted, boolean animate) {
        this.isVoiceInstructionsMuted = isVoiceInstructionsMuted;
        if (isVoiceInstructionsMuted) {
            if (animate) {
                soundButton.muteAndExtend(1000);
            } else {
                soundButton.mute();
            }
            voiceInstructionsPlayer.volume(new SpeechVolume(0f));
        } else {
            if (animate) {
                soundButton.unmuteAndExtend(1000);
            } else {
                soundButton.unmute();
            }
            voiceInstructionsPlayer.volume(new SpeechVolume(1f));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Clears the selected flag on every placemark. handleMapClick passes false for updateSymbols
     * so that clearing and reselecting lead to a single redraw.
     */
    public void unselectPlacemarks(boolean updateSymbols) {
        for (Feature feature : featureCollectionSymbols.features()) {
            feature.removeProperty("selected");
        }
        if (updateSymbols) updateSymbols();
    }

    /**
     * Compares each feature's id property with equals and flags only the first match, so two
     * placemarks with the same id leave the second unselected.
     */
    public void selectPlacemark(String id, boolean updateSymbols) {
        for (Feature feature : featureCollectionSymbols.features()) {
            if (feature.getStringProperty("id").equals(id)) {
                feature.addBooleanProperty("selected", true);
                break;
            }
        }
        if (updateSymbols) updateSymbols();
    }

    /**
     * Like selectPlacemark, this stops after the first feature whose id matches and removes only
     * that feature's flag.
     */
    public void unselectPlacemark(String id, boolean updateSymbols) {
        for (Feature feature : featureCollectionSymbols.features()) {
            if (feature.getStringProperty("id").equals(id)) {
                feature.removeProperty("selected");

                break;
            }
        }
        if (updateSymbols) updateSymbols();
    }

    /**
     * Converts the tapped point to screen pixels and queries only the rendered symbols layer
     * there. The query is asynchronous, so true is returned at once, before any result exists.
     * Each Point feature hit sends onMarkerClick, but only the first one found ends up selected.
     * For example, overlapping placemarks a and b under the tap produce two onMarkerClick events
     * and leave only a flagged.
     */
    private boolean handleMapClick(Point point) {
        ScreenCoordinate screenCoord = mapboxMap.pixelForCoordinate(point);
        List<String> symbolLayerIds = new ArrayList<String>();
        symbolLayerIds.add(symbolsLayerId);
        RenderedQueryOptions options = new RenderedQueryOptions(symbolLayerIds, null); // Query the symbols layer only
        mapboxMap.queryRenderedFeatures(new RenderedQueryGeometry(screenCoord), options, new QueryFeaturesCallback() {
            @Override
            public void run(Expected<String, List<QueriedFeature>> expected) {
                // getValue is null when the Expected holds an error string, so a failed query ends
                // here the same way as a tap on empty map.
                List<QueriedFeature> features = expected.getValue();
                if (features == null || features.isEmpty()) {
                    return;
                }

                // let's get the selected placemark
                List<Feature> pointFeatures = new ArrayList();
                for (int i = 0; i < features.size(); i++) {
                    // Hits that are not Point geometries send no event and cannot be selected.
                    if ("Point".equals(features.get(i).getFeature().geometry().type())) {
                        Feature feature = features.get(i).getFeature();

                        // trigger click event: we do it here so it does not get triggered if clicked on an unselectable object
                        MapboxNav.getInstance().sendEventToJs("onMarkerClick", MapboxNav.getInstance().createJsObject(feature));
                        pointFeatures.add(feature);
                    }
                }
                // Every other flag is cleared before the first hit is selected, so at most one
                // placemark stays selected after a click.
                if (pointFeatures.size() > 0) {
                    // select only the first one
                    unselectPlacemarks(false); // must unselect all
                    selectPlacemark(pointFeatures.get(0).getStringProperty("id"), false);

                    // update the symbols
                    updateSymbols();
                }
            }
        });

        return true;
    }


    /**
     * With clearFirst the collection starts empty, so a null symbols argument then removes all
     * placemarks from the map. Otherwise the first non-null collection is stored by reference, and
     * later ones have their features appended to its list. The same feature added twice is kept
     * twice. updateSymbols runs even when nothing changed.
     */
    public void addSymbols(FeatureCollection symbols, boolean clearFirst) {
        if (clearFirst)
            featureCollectionSymbols = FeatureCollection.fromFeatures(new ArrayList<Feature>());
        if (symbols != null) {
            if (featureCollectionSymbols == null)
                featureCollectionSymbols = symbols;
            else
                featureCollectionSymbols.features().addAll(symbols.features());
        }

        // update updateSymbols
        updateSymbols();
    }

    /**
     * Follows the same rules as addSymbols for the line collection: clearFirst empties it, the
     * first collection is kept by reference, later ones are appended, and updateLines always runs.
     */
    public void addLines(FeatureCollection lines, boolean clearFirst) {
        if (clearFirst)
            featureCollectionLines = FeatureCollection.fromFeatures(new ArrayList<Feature>());
        if (lines != null) {
            if (featureCollectionLines == null)
                featureCollectionLines = lines;
            else
                featureCollectionLines.features().addAll(lines.features());
        }

        // update updateLines
        updateLines();
    }

    /**
     * Pushes the current line features to the map on the UI thread once the style is available.
     * The source and the line layer are created on first use and reused afterwards, so later calls
     * only replace the data. If the fragment has no activity, the runOnUiThread call fails and the
     * exception is only logged.
     */
    private void updateLines() {
        try {
            mapboxMap = mapView.getMapboxMap();
            if (mapboxMap == null) return;
            Activity act = getActivity();
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapboxMap.getStyle(new Style.OnStyleLoaded() { // Runs once the map style is loaded
                        @Override
                        public void onStyleLoaded(@NonNull Style style) {
                            // nothing to add?
                            if (featureCollectionLines == null) return;

                            // A new collection is built from the current features, not the stored
                            // object itself, and that new collection is handed to the source.
                            FeatureCollection featureCollection = FeatureCollection.fromFeatures(new ArrayList<Feature>());
                            featureCollection.features().addAll(featureCollectionLines.features());

                            Log.d(LOG_TAG, "updateLines triggered");
                            GeoJsonSource geoJsonSourceLines = MapboxHelpers.getSource(style, "lines-source");
                            if (geoJsonSourceLines == null) {
                                geoJsonSourceLines = MapboxHelpers.addSource(style, "lines-source");
                            }
                            // The data is replaced in one step, so lines removed through
                            // clearFirst disappear as well.
                            geoJsonSourceLines.featureCollection(featureCollection);

                            // line layer
                            if (MapboxHelpers.getLayer(style, "lines-layer") == null) {
                                // The layer is added only when missing, so repeated updates do not
                                // create duplicate layers.
                                MapboxHelpers.addLineLayer(style, "lines-layer", "lines-source");
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Runs the teardown on the UI thread in this order: stop the trip session, clear the routes,
     * unregister the observers, cancel the route line, maneuver and speech work, finish the
     * replayer, shut down the player, destroy the shared MapboxNavigation, and finally remove the
     * fragment through the plugin. If a step throws, the later steps are skipped, but the running
     * flag is still cleared.
     */
    public void stopNavigation() {
        Activity act = getActivity();
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // stop trip session
                    if (mapboxNavigation != null) {
                        // The trip session is stopped before the routes are cleared and the
                        // observers removed.
                        mapboxNavigation.stopTripSession();
                        // clear the routes
                        mapboxNavigation.setRoutes(new ArrayList<>());
                        // unregister observers!
                        mapboxNavigation.unregisterArrivalObserver(arrivalObserver);
                        mapboxNavigation.unregisterOffRouteObserver(offRouteObserver);
                        mapboxNavigation.unregisterLocationObserver(locationObserver);
                        mapboxNavigation.unregisterRouteProgressObserver(routeProgressObserver);
                        mapboxNavigation.unregisterVoiceInstructionsObserver(voiceInstructionsObserver);
                    }
                    // let's cancel all services!
                    routeLineApi.cancel();
                    routeLineView.cancel();
                    // Finishing the replayer stops simulated locations. The instance stays
                    // referenced by this fragment.
                    mapboxReplayer.finish();
                    maneuverApi.cancel();
                    speechApi.cancel();
                    voiceInstructionsPlayer.shutdown();
                    // let's destroy the navigation provider
                    MapboxNavigationProvider.destroy();
                    // finally, remove the navigation fragment
                    MapboxNav.getInstance().removeNavigationFragment();
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
                // This sits outside the try, so the flag is cleared even when the teardown threw
                // partway.
                MapboxNav.getInstance().isNavigationRunning = false;
            }
        });
    }

    /**
     * Follows the same flow as updateLines for placemarks: on the UI thread and once the style is
     * loaded, a fresh collection copied from featureCollectionSymbols replaces the symbols source
     * data. The source and the symbol layer are created only on the first call. The selection
     * flags set on the features travel with the copied collection.
     */
    private void updateSymbols() {
        try {
            mapboxMap = mapView.getMapboxMap();
            if (mapboxMap == null) return;

            Activity act = getActivity();
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapboxMap.getStyle(new Style.OnStyleLoaded() { // Runs once the map style is loaded
                        @Override
                        public void onStyleLoaded(@NonNull Style style) {
                            // nothing to add?
                            if (featureCollectionSymbols == null) return;

                            Log.d(LOG_TAG, "updateSymbols triggered");
                            FeatureCollection featureCollection = FeatureCollection.fromFeatures(new ArrayList<>());
                            featureCollection.features().addAll(featureCollectionSymbols.features());
                            GeoJsonSource geoJsonSourceSymbols = MapboxHelpers.getSource(style, symbolsSourceId);
                            if (geoJsonSourceSymbols == null) {
                                geoJsonSourceSymbols = MapboxHelpers.addSource(style, symbolsSourceId);
                            }
                            geoJsonSourceSymbols.featureCollection(featureCollection);

                            // symbol layer
                            if (MapboxHelpers.getLayer(style, symbolsLayerId) == null) {
                                MapboxHelpers.addSymbolLayer(style, symbolsLayerId, symbolsSourceId, SYMBOL_ICON_IMAGE);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Only the center is set, so the zoom from the initial camera stays. After this the flag keeps
     * later fixes from recentering here.
     */
    private void firstLocationUpdateReceived(Location location) {
        firstLocationUpdateReceived = true;
        mapboxMap.setCamera(new CameraOptions.Builder()
                .center(Point.fromLngLat(location.getLongitude(), location.getLatitude()))
                .build());
    }

    /**
     * Builds a payload shaped as {location: {lat, lng, speed}, routeProgress: {distanceRemaining,
     * distanceTraveled, durationRemaining}}. The location map is empty when no fix has arrived
     * yet. The speed float is widened to double, and the progress values come straight from
     * RouteProgress.
     */
    private void sendOnProgressChangeEvent(RouteProgress routeProgress) {
        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Object> location = new HashMap<String, Object>();
        if (currentLocation != null) {
            location.put("lat", currentLocation.getLatitude());
            location.put("lng", currentLocation.getLongitude());
            location.put("speed", (double) currentLocation.getSpeed());
        }
        Map<String, Object> progress = new HashMap<String, Object>();
        progress.put("distanceRemaining", routeProgress.getDistanceRemaining());
        progress.put("distanceTraveled", routeProgress.getDistanceTraveled());
        progress.put("durationRemaining", routeProgress.getDurationRemaining());
        result.put("location", location);
        result.put("routeProgress", progress);
        MapboxNav.getInstance().sendEventToJs("onProgressChange", MapboxNav.getInstance().createJsObject(result));
    }

    /**
     * Visibility changes only when it differs from the preference. With showTripProgressCard false
     * and the card already hidden, nothing is touched.
     */
    private void onFirstRouteProgressReceived() {
        firstRouteProgressReceived = true;
        boolean currentVisibility = tripProgressCard.getVisibility() == View.VISIBLE;
        if (showTripProgressCard && !currentVisibility) {
            // show summary card
            tripProgressCard.setVisibility(View.VISIBLE);
        } else if (!showTripProgressCard && currentVisibility) {
            // hide summary card
            tripProgressCard.setVisibility(View.GONE);
        }
    }

    // simulate the route directions moving the device along specific coordinates
    private void startSimulation(DirectionsRoute route) {
        // Old events are stopped and cleared first, so a previous route's replay does not continue
        // into the new one.
        mapboxReplayer.stop();
        mapboxReplayer.clearEvents();
        ReplayRouteMapper routeMapper = new ReplayRouteMapper();
        List<ReplayEventBase> replayEvents = routeMapper.mapDirectionsRouteGeometry(route);

        mapboxReplayer.pushEvents(replayEvents);
        // Playback starts from the first mapped event. An empty event list makes get(0) throw, and
        // the try in startNavigation catches it.
        mapboxReplayer.seekTo(replayEvents.get(0));
        mapboxReplayer.play();
    }

    MapboxRouteLineApi routeLineApi;
    MapboxRouteLineView routeLineView;
    private MapboxRouteArrowView routeArrowView;

    /**
     * Sets the route first, so it is drawn even when location permission is missing. If neither
     * fine nor coarse location is granted, it asks for both and returns, and
     * onRequestPermissionsResult calls back in. With permission it starts the trip session,
     * switches the camera to following, shows the sound and overview buttons, starts the replay,
     * installs the reroute controller and registers the observers. Errors are logged rather than
     * thrown.
     */
    private void startNavigation(DirectionsRoute route) {
        try {
            // set route
            setRoute(route);

            // If neither ACCESS_COARSE_LOCATION and ACCES_FINE_LOCATION are allowed
            if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request for location permission
                Log.e(LOG_TAG, "Location Permissions where not granted");
                List<String> perms = new ArrayList<>();
                perms.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
                perms.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
                String[] permsArray = new String[perms.size()];
                // requestPermissions takes an array, so the list is copied into one sized to fit.
                permsArray = perms.toArray(permsArray);
                // Asked through the fragment, so the answer comes back to onRequestPermissionsResult
                requestPermissions(permsArray, 0);
                return;
            }

            // The trip session starts only after the permission check above has passed, since it
            // depends on location access.
            mapboxNavigation.startTripSession();
            navigationCamera.requestNavigationCameraToFollowing();
            soundButton.setVisibility(View.VISIBLE);
            routeOverviewButton.setVisibility(View.VISIBLE);

            startSimulation(route);

            if (mapboxNavigation != null) {
                mapboxNavigation.setRerouteController(new RerouteController() {
                    @Nullable
                    @Override
                    public RerouteState getState() {
                        return null;
                    }

                    @Override
                    public void interrupt() {

                    }

                    @Override
                    public boolean registerRerouteStateObserver(@NonNull RerouteStateObserver rerouteStateObserver) {
                        return false;
                    }

                    @Override
                    public void reroute(@NonNull RoutesCallback callback) {

                    }

                    @Override
                    public boolean unregisterRerouteStateObserver(@NonNull RerouteStateObserver rerouteStateObserver) {
                        return false;
                    }
                });
                // The observers are registered after the route is set and the session started, so
                // their first callbacks find the viewport source, the views and the APIs ready.
                mapboxNavigation.registerOffRouteObserver(offRouteObserver);
                mapboxNavigation.registerArrivalObserver(arrivalObserver);
                mapboxNavigation.registerRouteProgressObserver(routeProgressObserver);
                mapboxNavigation.registerLocationObserver(locationObserver);
                mapboxNavigation.registerVoiceInstructionsObserver(voiceInstructionsObserver);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "startNavigation - could not start navigation", ex);
        }
    }

    /**
     * Sets a single route, draws it on the map and updates the camera.
     *
     * @param directionsRoute route to the destination.
     */
    private void setRoute(DirectionsRoute directionsRoute) {
        // Sends a single-route list to mapboxNavigation. The same list drives both the route line
        // and the camera.
        ArrayList<DirectionsRoute> routes = new ArrayList<DirectionsRoute>();
        routes.add(directionsRoute);
        mapboxNavigation.setRoutes(routes);

        // generate route geometries asynchronously and render them
        ArrayList<RouteLine> routeLines = new ArrayList<>();
        for (DirectionsRoute route : routes) {
            routeLines.add(new RouteLine(route, null));
        }
        // Route geometry is built asynchronously. The callback then waits for the style before
        // drawing, so a route set while the style is still loading is rendered once it finishes.
        routeLineApi.setRoutes(
                routeLines, new MapboxNavigationConsumer<Expected<RouteLineError, RouteSetValue>>() {
                    @Override
                    public void accept(Expected<RouteLineError, RouteSetValue> result) {
                        mapboxMap.getStyle(
                                new Style.OnStyleLoaded() {
                                    @Override
                                    public void onStyleLoaded(@NonNull Style style) {
                                        Log.d(LOG_TAG, "routeLineApi: onStyleLoaded");
                                        routeLineView.renderRouteDrawData(style, result);
                                    }
                                });
                    }
                }
        );

        // update the camera position to account for the new route
        viewportDataSource.onRouteChanged(routes.get(0));
        viewportDataSource.evaluate();
        // After the new route is evaluated the camera is put back into following, even if the user
        // had switched to overview.
        navigationCamera.requestNavigationCameraToFollowing();
    }

    // Re-route to the currently selected route
    public void reroute() {
        // Only the route and camera are refreshed, using whatever route the plugin now holds as
        // selected. The trip session, the observers and the replay are left as they are.
        try {
            // set route:
            setRoute(MapboxNav.getInstance().selectedRoute);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Exception on reroute :" + ex.getMessage(), ex);
        }
    }
}
