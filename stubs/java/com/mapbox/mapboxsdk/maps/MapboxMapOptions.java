/*
 * Compass, attribution, rotate and tilt are stored but never read; in the SDK they take effect.
 */
package com.mapbox.mapboxsdk.maps;

/** Stand-in for Mapbox Maps SDK 9's MapboxMapOptions: the options the app sets; MapView reads the gesture ones. */
public class MapboxMapOptions {
    boolean compass = true, attribution = true, rotate = true, scroll = true, zoom = true, tilt = true;

    public MapboxMapOptions compassEnabled(boolean enabled) {
        compass = enabled;
        return this;
    }

    public MapboxMapOptions attributionEnabled(boolean enabled) {
        attribution = enabled;
        return this;
    }

    public MapboxMapOptions rotateGesturesEnabled(boolean enabled) {
        rotate = enabled;
        return this;
    }

    public MapboxMapOptions scrollGesturesEnabled(boolean enabled) {
        scroll = enabled;
        return this;
    }

    public MapboxMapOptions zoomGesturesEnabled(boolean enabled) {
        zoom = enabled;
        return this;
    }

    public MapboxMapOptions tiltGesturesEnabled(boolean enabled) {
        tilt = enabled;
        return this;
    }
}
