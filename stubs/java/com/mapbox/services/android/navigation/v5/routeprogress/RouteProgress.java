package com.mapbox.services.android.navigation.v5.routeprogress;

import com.mapbox.api.directions.v5.models.DirectionsRoute;

/** Stand-in for the navigation SDK's RouteProgress: where along its route the trip is. */
public class RouteProgress {
    private final DirectionsRoute route;
    private final double distanceRemaining;
    private final double durationRemaining;

    /**
     * Public constructor here; the SDK's RouteProgress is abstract and made through its builder.
     */
    public RouteProgress(DirectionsRoute route, double distanceRemaining, double durationRemaining) {
        this.route = route;
        this.distanceRemaining = distanceRemaining;
        this.durationRemaining = durationRemaining;
    }

    public DirectionsRoute directionsRoute() {
        return route;
    }

    public double distanceRemaining() {
        return distanceRemaining;
    }

    public double durationRemaining() {
        return durationRemaining;
    }
}
