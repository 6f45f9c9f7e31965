package com.mapbox.mapboxsdk.maps;

/** Stand-in for Mapbox Maps SDK 9's OnMapReadyCallback. */
public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
