package com.mapbox.mapboxsdk.geometry;

import java.util.List;

/** Stand-in for Mapbox Maps SDK 9's LatLngBounds: the smallest box around the points it is built from. */
public class LatLngBounds {
    private final LatLng southWest;
    private final LatLng northEast;

    public LatLngBounds(LatLng southWest, LatLng northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public LatLng getSouthWest() {
        return southWest;
    }

    public LatLng getNorthEast() {
        return northEast;
    }

    public LatLng getCenter() {
        return new LatLng((southWest.getLatitude() + northEast.getLatitude()) / 2,
                (southWest.getLongitude() + northEast.getLongitude()) / 2);
    }

    public static final class Builder {
        private double south = 90, west = 180, north = -90, east = -180;
        private int count;

        public Builder include(LatLng point) {
            south = Math.min(south, point.getLatitude());
            north = Math.max(north, point.getLatitude());
            west = Math.min(west, point.getLongitude());
            east = Math.max(east, point.getLongitude());
            count++;
            return this;
        }

        public Builder includes(List<LatLng> points) {
            for (LatLng point : points) include(point);
            return this;
        }

        public LatLngBounds build() {
            // Throws IllegalStateException where the SDK throws its InvalidLatLngBoundsException.
            if (count < 2) throw new IllegalStateException("Cannot create a LatLngBounds from " + count + " items");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
