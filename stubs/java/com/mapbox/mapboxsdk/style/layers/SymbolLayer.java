package com.mapbox.mapboxsdk.style.layers;

/** Stand-in for Mapbox Maps SDK 9's SymbolLayer. */
public class SymbolLayer extends Layer {

    public SymbolLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public SymbolLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }

    /**
     * Both getters give null for a property that was never set, unlike the SDK, whose getters
     * always return a PropertyValue.
     */
    public PropertyValue<Float> getIconSize() {
        return getProperty("icon-size");
    }

    public PropertyValue<Object> getIconImage() {
        return getProperty("icon-image");
    }
}
