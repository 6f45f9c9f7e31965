/*
 * A style starts empty and holds only what the app adds, whereas the SDK loads the layers and
 * sources of the style URI.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Mapbox Maps SDK 9's MapboxMap: camera, style, listeners and a feature query by the
 * Projection's mapping. A style loads on the next turn of the main looper; animated camera changes
 * are reported when their duration has run.
 */
public final class MapboxMap {
    /** A point feature counts as rendered under a touch within this radius (dp) of it. */
    private static final float HIT_RADIUS_DP = 24;
    private final MapView view;
    private final Projection projection;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Style.OnStyleLoaded> styleCallbacks = new ArrayList<>();
    final List<OnMapClickListener> clickListeners = new CopyOnWriteArrayList<>();
    final List<OnMoveListener> moveListeners = new CopyOnWriteArrayList<>();
    final List<OnScaleListener> scaleListeners = new CopyOnWriteArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private double minZoom = 0, maxZoom = 25.5;
    private Style style;

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMoveListener {
        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public interface OnScaleListener {
        void onScaleBegin(StandardScaleGestureDetector detector);

        void onScale(StandardScaleGestureDetector detector);

        void onScaleEnd(StandardScaleGestureDetector detector);
    }

    MapboxMap(MapView view) {
        this.view = view;
        this.projection = new Projection(this, view);
    }

    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        style = null;
        Style loading = new Style(uri);
        handler.post(() -> {
            style = loading;
            callback.onStyleLoaded(loading);
            for (Style.OnStyleLoaded waiting : new ArrayList<>(styleCallbacks)) waiting.onStyleLoaded(loading);
            styleCallbacks.clear();
        });
    }

    /** The style once loaded, else null. */
    public Style getStyle() {
        return style;
    }

    public void getStyle(Style.OnStyleLoaded callback) {
        if (style != null) callback.onStyleLoaded(style);
        else styleCallbacks.add(callback);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return projection;
    }

    public double getMinZoomLevel() {
        return minZoom;
    }

    public double getMaxZoomLevel() {
        return maxZoom;
    }

    public void setMinZoomPreference(double zoom) {
        minZoom = zoom;
    }

    public void setMaxZoomPreference(double zoom) {
        maxZoom = zoom;
    }

    void setCamera(CameraPosition position) {
        camera = new CameraPosition(position.target, Math.max(minZoom, Math.min(maxZoom, position.zoom)));
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.getCameraPosition(this));
        view.onCameraDidChange(false);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        setCamera(update.getCameraPosition(this));
        // The camera jumps at once and only the report waits out the duration, unlike the SDK,
        // which moves the camera over that time.
        handler.postDelayed(() -> view.onCameraDidChange(true), durationMs);
    }

    public void easeCamera(CameraUpdate update) {
        animateCamera(update, 300);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        clickListeners.remove(listener);
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    public void addOnScaleListener(OnScaleListener listener) {
        scaleListeners.add(listener);
    }

    /** Point features of the given layers' GeoJSON sources drawn under the pixel, in layer order. */
    public List<Feature> queryRenderedFeatures(PointF pixel, String... layerIds) {
        List<Feature> found = new ArrayList<>();
        if (style == null) return found;
        float radius = HIT_RADIUS_DP * view.getResources().getDisplayMetrics().density;
        for (String layerId : layerIds) {
            Layer layer = style.getLayer(layerId);
            Source source = layer == null ? null : style.getSource(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) continue;
            // Only point features of GeoJSON sources within a fixed radius of the touch are found;
            // lines, polygons, other source types and layer filters are ignored, unlike the SDK,
            // which tests what it drew.
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null)) {
                if (!(feature.geometry() instanceof Point)) continue;
                Point point = (Point) feature.geometry();
                PointF at = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
                if (Math.hypot(at.x - pixel.x, at.y - pixel.y) <= radius) found.add(feature);
            }
        }
        return found;
    }
}
