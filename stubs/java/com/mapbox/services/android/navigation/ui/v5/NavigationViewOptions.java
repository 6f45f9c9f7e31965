package com.mapbox.services.android.navigation.ui.v5;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.services.android.navigation.ui.v5.listeners.NavigationListener;
import com.mapbox.services.android.navigation.ui.v5.listeners.RouteListener;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigationOptions;
import com.mapbox.services.android.navigation.v5.routeprogress.ProgressChangeListener;

/** Stand-in for the navigation UI SDK's NavigationViewOptions: what NavigationView runs. */
public class NavigationViewOptions {
    /**
     * Fields are package-private with no accessor methods, so only this package can read them,
     * while the SDK's options expose them through methods such as directionsRoute().
     */
    final DirectionsRoute route;
    final boolean simulate;
    final NavigationListener navigationListener;
    final ProgressChangeListener progressChangeListener;
    final RouteListener routeListener;
    final MapboxNavigationOptions navigationOptions;

    private NavigationViewOptions(Builder builder) {
        route = builder.route;
        simulate = builder.simulate;
        navigationListener = builder.navigationListener;
        progressChangeListener = builder.progressChangeListener;
        routeListener = builder.routeListener;
        navigationOptions = builder.navigationOptions;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private DirectionsRoute route;
        private boolean simulate;
        private NavigationListener navigationListener;
        private ProgressChangeListener progressChangeListener;
        private RouteListener routeListener;
        private MapboxNavigationOptions navigationOptions;

        public Builder directionsRoute(DirectionsRoute route) {
            this.route = route;
            return this;
        }

        public Builder shouldSimulateRoute(boolean simulate) {
            this.simulate = simulate;
            return this;
        }

        public Builder navigationListener(NavigationListener listener) {
            this.navigationListener = listener;
            return this;
        }

        public Builder progressChangeListener(ProgressChangeListener listener) {
            this.progressChangeListener = listener;
            return this;
        }

        public Builder routeListener(RouteListener listener) {
            this.routeListener = listener;
            return this;
        }

        public Builder navigationOptions(MapboxNavigationOptions options) {
            this.navigationOptions = options;
            return this;
        }

        public NavigationViewOptions build() {
            return new NavigationViewOptions(this);
        }
    }
}
