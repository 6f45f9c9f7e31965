/*
 * Properties stay in a map here; SDK 9's Layer passes them to native code.
 */
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Mapbox Maps SDK 9's Layer: an id, its source and its properties as set. */
public abstract class Layer {
    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new HashMap<>();

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) properties.put(value.name, value);
    }

    @SuppressWarnings("unchecked")
    protected <T> PropertyValue<T> getProperty(String name) {
        return (PropertyValue<T>) properties.get(name);
    }
}
