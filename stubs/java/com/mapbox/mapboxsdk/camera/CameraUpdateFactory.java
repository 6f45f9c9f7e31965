/*
 * Builds camera updates as lambdas over the map's current state; newLatLngBounds fits the bounds
 * with its own Mercator arithmetic, where SDK 9 asks the map's native code for the fitted camera.
 */
package com.mapbox.mapboxsdk.camera;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Projection;

/** Stand-in for Mapbox Maps SDK 9's CameraUpdateFactory. */
public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return map -> position;
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return map -> new CameraPosition(latLng, map.getCameraPosition().zoom);
    }

    /** Fits the bounds in the map view less the padding (pixels), centred in the padded area. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int left, int top, int right, int bottom) {
        return map -> {
            Projection projection = map.getProjection();
            double width = Math.max(1, projection.getWidth() - left - right);
            double height = Math.max(1, projection.getHeight() - top - bottom);
            double dx = Projection.mercatorX(bounds.getNorthEast().getLongitude()) - Projection.mercatorX(bounds.getSouthWest().getLongitude());
            double dy = Projection.mercatorY(bounds.getSouthWest().getLatitude()) - Projection.mercatorY(bounds.getNorthEast().getLatitude());
            double scale = Math.min(width / Math.max(dx, 1e-12), height / Math.max(dy, 1e-12));
            double zoom = Math.log(scale / projection.getTileSize()) / Math.log(2);
            zoom = Math.max(map.getMinZoomLevel(), Math.min(map.getMaxZoomLevel(), zoom));
            LatLng center = bounds.getCenter();
            // the bounds' centre goes to the padded area's centre
            PointF shift = new PointF((left - right) / 2f, (top - bottom) / 2f);
            double worldSize = projection.getTileSize() * Math.pow(2, zoom);
            double x = Projection.mercatorX(center.getLongitude()) - shift.x / worldSize;
            double y = Projection.mercatorY(center.getLatitude()) - shift.y / worldSize;
            return new CameraPosition(Projection.toLatLng(x, y), zoom);
        };
    }
}
