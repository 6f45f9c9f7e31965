package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for Mapbox Maps SDK 9's GeoJsonSource: keeps its features. */
public class GeoJsonSource extends Source {
    private List<Feature> features = new ArrayList<>();

    public GeoJsonSource(String id, Feature feature) {
        super(id);
        setGeoJson(feature);
    }

    public GeoJsonSource(String id, FeatureCollection collection) {
        super(id);
        features = new ArrayList<>(collection.features());
    }

    public void setGeoJson(Feature feature) {
        features = new ArrayList<>(Collections.singletonList(feature));
    }

    /** Copies of the features. The filter is not evaluated here (no expression engine): every feature is returned. */
    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> copies = new ArrayList<>();
        for (Feature feature : features) copies.add(Feature.fromJson(feature.toJson()));
        return copies;
    }
}
