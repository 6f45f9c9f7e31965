package com.mapbox.services.android.navigation.ui.v5;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.gardavio.autoroutes.ulys.R;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.services.android.navigation.ui.v5.map.NavigationMapboxMap;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigation;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;
import com.mapbox.turf.TurfConstants;
import com.mapbox.turf.TurfMeasurement;

/**
 * Stand-in for the navigation UI SDK's NavigationView: a map (the MapView stand-in) under the
 * children of stubs/res/layout/navigation_view_stub.xml. It runs what NavigationViewOptions gives
 * it: with shouldSimulateRoute it moves along the route once a second at the route's mean speed,
 * reports each progress, then the arrival.
 */
public class NavigationView extends FrameLayout {
    static final String STYLE = "mapbox://styles/mapbox/navigation-guidance-day-v4";
    static final long TICK_MS = 1000;
    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NavigationMapboxMap navigationMap;
    private MapboxNavigation navigation;
    private NavigationViewOptions options;
    private Runnable tick;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapView = new MapView(context, new MapboxMapOptions());
        addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        inflate(context, R.layout.navigation_view_stub, this);
    }

    public void initialize(OnNavigationReadyCallback callback) {
        mapView.getMapAsync(map -> map.setStyle(STYLE, style -> {
            navigationMap = new NavigationMapboxMap(map);
            // Always false here; the Mapbox view passes whether navigation was already running, as
            // after a configuration change.
            callback.onNavigationReady(false);
        }));
    }

    public NavigationMapboxMap retrieveNavigationMapboxMap() {
        return navigationMap;
    }

    public MapboxNavigation retrieveMapboxNavigation() {
        return navigation;
    }

    public RecenterButton retrieveRecenterButton() {
        return findViewById(R.id.recenterBtn);
    }

    public void showRecenterBtn() {
        retrieveRecenterButton().setVisibility(VISIBLE);
    }

    public void updateWayNameVisibility(boolean visible) {
        findViewById(R.id.wayNameView).setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void startNavigation(NavigationViewOptions options) {
        this.options = options;
        DirectionsRoute route = options.route;
        navigation = new MapboxNavigation(getContext(), options.navigationOptions);
        if (options.progressChangeListener != null) navigation.addProgressChangeListener(options.progressChangeListener);
        if (navigationMap != null) navigationMap.drawRoute(route);
        navigation.startNavigation();
        if (options.navigationListener != null) options.navigationListener.onNavigationRunning();
        if (!options.simulate) return;
        LineString line = LineString.fromPolyline(route.geometry(), 6);
        double speed = route.duration() > 0 ? route.distance() / route.duration() : 0;
        double[] travelled = {0};
        tick = () -> {
            travelled[0] = Math.min(route.distance(), travelled[0] + speed * TICK_MS / 1000.0);
            Point at = TurfMeasurement.along(line, travelled[0], TurfConstants.UNIT_METERS);
            Location location = new Location("simulation");
            location.setLatitude(at.latitude());
            location.setLongitude(at.longitude());
            location.setTime(System.currentTimeMillis());
            double remaining = route.distance() - travelled[0];
            navigation.onProgressChange(location, new RouteProgress(route, remaining, speed > 0 ? remaining / speed : 0));
            if (remaining > 0) {
                handler.postDelayed(tick, TICK_MS);
            } else if (options.routeListener != null) {
                options.routeListener.onArrival();
            }
        };
        handler.postDelayed(tick, TICK_MS);
    }

    public void stopNavigation() {
        if (tick != null) handler.removeCallbacks(tick);
        tick = null;
        if (navigation != null) navigation.stopNavigation();
        if (options != null && options.navigationListener != null) options.navigationListener.onNavigationFinished();
        options = null;
    }

    public void onCreate(Bundle savedInstanceState) {
        mapView.onCreate(savedInstanceState);
    }

    public void onStart() {
        mapView.onStart();
    }

    public void onResume() {
        mapView.onResume();
    }

    public void onPause() {
        mapView.onPause();
    }

    public void onStop() {
        mapView.onStop();
    }

    public void onLowMemory() {
        mapView.onLowMemory();
    }

    public void onDestroy() {
        stopNavigation();
        mapView.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Restores nothing in this stub; the Mapbox view restores its saved view state here.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
