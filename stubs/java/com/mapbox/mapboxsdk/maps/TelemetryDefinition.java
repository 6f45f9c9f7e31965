package com.mapbox.mapboxsdk.maps;

/** Stand-in for Mapbox Maps SDK 9's TelemetryDefinition: the member the app calls. */
public interface TelemetryDefinition {
    void setUserTelemetryRequestState(boolean enabled);
}
