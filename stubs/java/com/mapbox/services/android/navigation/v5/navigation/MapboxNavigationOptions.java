/*
 * The SDK's options carry many navigation settings, while this stub keeps only the notification
 * and passes it through unchecked.
 */
package com.mapbox.services.android.navigation.v5.navigation;

import com.mapbox.services.android.navigation.v5.navigation.notification.NavigationNotification;

/** Stand-in for the navigation SDK's MapboxNavigationOptions: the notification option. */
public class MapboxNavigationOptions {
    private final NavigationNotification notification;

    private MapboxNavigationOptions(NavigationNotification notification) {
        this.notification = notification;
    }

    public static Builder builder() {
        return new Builder();
    }

    public NavigationNotification navigationNotification() {
        return notification;
    }

    public static class Builder {
        private NavigationNotification notification;

        public Builder navigationNotification(NavigationNotification notification) {
            this.notification = notification;
            return this;
        }

        public MapboxNavigationOptions build() {
            return new MapboxNavigationOptions(notification);
        }
    }
}
