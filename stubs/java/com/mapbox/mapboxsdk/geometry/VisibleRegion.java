package com.mapbox.mapboxsdk.geometry;

/** Stand-in for Mapbox Maps SDK 9's VisibleRegion: the bounds of what the map view shows. */
public class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
