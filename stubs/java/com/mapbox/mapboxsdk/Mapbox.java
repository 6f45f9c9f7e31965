/*
 * Ignores the context, which the SDK keeps, and stores only the token.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.TelemetryDefinition;

/** Stand-in for Mapbox Maps SDK 9's Mapbox (its renderer runs on Android devices only): keeps the access token. */
public final class Mapbox {
    private static final Mapbox INSTANCE = new Mapbox();
    private static String accessToken;

    public static synchronized Mapbox getInstance(Context context, String token) {
        accessToken = token;
        return INSTANCE;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    /** No telemetry service runs on this host. */
    public static TelemetryDefinition getTelemetry() {
        return null;
    }
}
