package com.mapbox.services.android.navigation.v5.routeprogress;

import android.location.Location;

/** Stand-in for the navigation SDK's ProgressChangeListener. */
public interface ProgressChangeListener {
    void onProgressChange(Location location, RouteProgress routeProgress);
}
