package com.mapbox.mapboxsdk.style.layers;

/** Stand-in for Mapbox Maps SDK 9's PropertyValue: a layer property's name and value. */
public class PropertyValue<T> {
    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + ": " + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
    }
}
