package com.mapbox.services.android.navigation.ui.v5.map;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/** Stand-in for the navigation UI SDK's NavigationMapboxMap: the map and the route it shows. */
public class NavigationMapboxMap {
    private final MapboxMap map;
    private DirectionsRoute route;

    public NavigationMapboxMap(MapboxMap map) {
        this.map = map;
    }

    public MapboxMap retrieveMap() {
        return map;
    }

    /**
     * This only keeps the route for showRouteOverview and draws nothing, unlike the SDK, which
     * draws the route line on the map.
     */
    public void drawRoute(DirectionsRoute route) {
        this.route = route;
    }

    /** Fits the camera to the route; padding is left, top, right, bottom in pixels. */
    public void showRouteOverview(int[] padding) {
        if (route == null) return;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (Point point : LineString.fromPolyline(route.geometry(), 6).coordinates()) {
            bounds.include(new LatLng(point.latitude(), point.longitude()));
        }
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding[0], padding[1], padding[2], padding[3]), 1000);
    }
}
