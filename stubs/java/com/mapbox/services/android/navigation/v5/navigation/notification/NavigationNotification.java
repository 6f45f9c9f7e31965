package com.mapbox.services.android.navigation.v5.navigation.notification;

import android.app.Notification;
import android.content.Context;

import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

/** Stand-in for the navigation SDK's NavigationNotification: what the navigation shows while it runs. */
public interface NavigationNotification {
    Notification getNotification();

    int getNotificationId();

    void updateNotification(RouteProgress routeProgress);

    void onNavigationStopped(Context context);
}
