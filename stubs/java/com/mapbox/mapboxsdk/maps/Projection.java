package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

/**
 * Stand-in for Mapbox Maps SDK 9's Projection: Web Mercator, 512 dp tiles, the camera target at the
 * centre of the map view.
 */
public class Projection {
    private final MapboxMap map;
    private final MapView view;

    Projection(MapboxMap map, MapView view) {
        this.map = map;
        this.view = view;
    }

    public static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    public static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public static LatLng toLatLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public double getTileSize() {
        return 512 * view.getResources().getDisplayMetrics().density;
    }

    public int getWidth() {
        return view.getWidth();
    }

    public int getHeight() {
        return view.getHeight();
    }

    private double worldSize() {
        return getTileSize() * Math.pow(2, map.getCameraPosition().zoom);
    }

    /**
     * No bearing, tilt or padding enters this mapping, unlike the SDK's.
     */
    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize();
        return new PointF(
                (float) ((mercatorX(latLng.getLongitude()) - mercatorX(camera.target.getLongitude())) * size + getWidth() / 2.0),
                (float) ((mercatorY(latLng.getLatitude()) - mercatorY(camera.target.getLatitude())) * size + getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize();
        return toLatLng(mercatorX(camera.target.getLongitude()) + (point.x - getWidth() / 2.0) / size,
                mercatorY(camera.target.getLatitude()) + (point.y - getHeight() / 2.0) / size);
    }

    /**
     * Gives only bounds from the bottom-left and top-right pixels; the SDK's VisibleRegion also
     * carries four corner points.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng southWest = fromScreenLocation(new PointF(0, getHeight()));
        LatLng northEast = fromScreenLocation(new PointF(getWidth(), 0));
        return new VisibleRegion(new LatLngBounds(southWest, northEast));
    }
}
