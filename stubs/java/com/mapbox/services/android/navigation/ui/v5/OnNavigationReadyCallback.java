package com.mapbox.services.android.navigation.ui.v5;

/** Stand-in for the navigation UI SDK's OnNavigationReadyCallback. */
public interface OnNavigationReadyCallback {
    void onNavigationReady(boolean isRunning);
}
