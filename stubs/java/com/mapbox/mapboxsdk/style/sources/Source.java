package com.mapbox.mapboxsdk.style.sources;

/** Stand-in for Mapbox Maps SDK 9's Source: its id. */
public abstract class Source {
    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
