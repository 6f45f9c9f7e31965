package com.mapbox.services.android.navigation.ui.v5.listeners;

/** Stand-in for the navigation UI SDK's NavigationListener. */
public interface NavigationListener {
    void onCancelNavigation();

    void onNavigationFinished();

    void onNavigationRunning();
}
