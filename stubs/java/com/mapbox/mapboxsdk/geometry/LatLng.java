/*
 * Lacks the SDK's equals, so equal coordinates compare unequal.
 */
package com.mapbox.mapboxsdk.geometry;

/** Stand-in for Mapbox Maps SDK 9's LatLng. */
public class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
