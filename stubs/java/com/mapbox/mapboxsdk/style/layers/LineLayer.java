package com.mapbox.mapboxsdk.style.layers;

/** Stand-in for Mapbox Maps SDK 9's LineLayer. */
public class LineLayer extends Layer {

    public LineLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public LineLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }

    /**
     * Gives null when line-color was never set, unlike the SDK, whose getLineColor always returns
     * a PropertyValue named line-color.
     */
    public PropertyValue<Object> getLineColor() {
        return getProperty("line-color");
    }
}
