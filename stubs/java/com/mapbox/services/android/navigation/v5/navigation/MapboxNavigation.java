package com.mapbox.services.android.navigation.v5.navigation;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;

import com.mapbox.services.android.navigation.v5.navigation.notification.NavigationNotification;
import com.mapbox.services.android.navigation.v5.routeprogress.ProgressChangeListener;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the navigation SDK's MapboxNavigation: shows the options' notification while it runs
 * and hands each progress to its listeners and to the notification.
 */
public class MapboxNavigation {
    private final Context context;
    private final NavigationNotification notification;
    private final List<ProgressChangeListener> listeners = new CopyOnWriteArrayList<>();

    public MapboxNavigation(Context context, MapboxNavigationOptions options) {
        this.context = context;
        this.notification = options == null ? null : options.navigationNotification();
    }

    public void addProgressChangeListener(ProgressChangeListener listener) {
        listeners.add(listener);
    }

    public void removeProgressChangeListener(ProgressChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * This takes no route and only posts the notification, while the SDK's startNavigation takes
     * the route and starts a service that follows location; here progress arrives only through
     * onProgressChange.
     */
    public void startNavigation() {
        if (notification != null) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(notification.getNotificationId(), notification.getNotification());
        }
    }

    public void onProgressChange(Location location, RouteProgress progress) {
        if (notification != null) notification.updateNotification(progress);
        for (ProgressChangeListener listener : listeners) listener.onProgressChange(location, progress);
    }

    public void stopNavigation() {
        if (notification != null) notification.onNavigationStopped(context);
    }
}
