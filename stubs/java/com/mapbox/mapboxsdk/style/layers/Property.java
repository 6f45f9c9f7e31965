package com.mapbox.mapboxsdk.style.layers;

/** Stand-in for Mapbox Maps SDK 9's Property: the constants the app uses. */
public final class Property {
    public static final String LINE_CAP_ROUND = "round";
    public static final String LINE_JOIN_ROUND = "round";
}
