package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Mapbox Maps SDK 9's Style: keeps images, sources and layers (in drawing order) by id. */
public class Style {
    private final String uri;
    private final Map<String, Bitmap> images = new LinkedHashMap<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    Style(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void addImage(String id, Bitmap image) {
        images.put(id, image);
    }

    public Bitmap getImage(String id) {
        return images.get(id);
    }

    public void removeImage(String id) {
        images.remove(id);
    }

    public void addSource(Source source) {
        // Throws IllegalStateException, whereas the SDK throws its CannotAddSourceException.
        if (sources.containsKey(source.getId())) throw new IllegalStateException("Source " + source.getId() + " already exists");
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) {
        return (T) sources.get(id);
    }

    /** A source that a layer still uses stays. */
    public boolean removeSource(String id) {
        for (Layer layer : layers.values()) {
            if (id.equals(layer.getSourceId())) return false;
        }
        return sources.remove(id) != null;
    }

    public void addLayer(Layer layer) {
        // Throws IllegalStateException, whereas the SDK throws its CannotAddLayerException.
        if (layers.containsKey(layer.getId())) throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        layers.put(layer.getId(), layer);
    }

    public Layer getLayer(String id) {
        return layers.get(id);
    }

    public List<Layer> getLayers() {
        return new ArrayList<>(layers.values());
    }

    public boolean removeLayer(String id) {
        return layers.remove(id) != null;
    }
}
