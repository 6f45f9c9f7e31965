/*
 * Shows a Mapbox map inside a Capacitor app and lets the JavaScript side add markers and route
 * lines, select markers and move the camera. newInstance packs serialized map params and a plugin
 * call id into the arguments. onCreate reads them and builds the MapView, onCreateView sizes and
 * places it in pixels, onViewCreated requests the map, and onMapReady loads the style and
 * registers click, scale and move listeners. Each public command resolves or rejects the call
 * whose id is held in pluginCallBackId, through the host activity's OnFragmentInteractionListener.
 * Marker selection, pan ends and zoom changes are pushed as events through the MapboxPlugin
 * instance.
 */
package com.gardavio.autoroutes.ulys.mapbox.flatmap;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginHandle;
import com.google.gson.Gson;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.gardavio.autoroutes.ulys.DataHolder;
import com.gardavio.autoroutes.ulys.R;
import com.gardavio.autoroutes.ulys.mapbox.MapboxPlugin;
import com.gardavio.autoroutes.ulys.mapbox.flatmap.model.CenterMapArgs;
import com.gardavio.autoroutes.ulys.mapbox.flatmap.model.Coordinates;
import com.gardavio.autoroutes.ulys.mapbox.flatmap.model.EdgePadding;
import com.gardavio.autoroutes.ulys.mapbox.flatmap.model.MapboxMapParams;
import com.gardavio.autoroutes.ulys.mapbox.flatmap.model.Marker;
import com.gardavio.autoroutes.ulys.mapbox.flatmap.model.MarkerMapBox;
import com.gardavio.autoroutes.ulys.mapbox.flatmap.model.MarkerType;
import com.gardavio.autoroutes.ulys.mapbox.flatmap.model.Polyline;
import com.gardavio.autoroutes.ulys.mapbox.flatmap.model.PolylineColor;
import com.gardavio.autoroutes.ulys.util.MapboxUtils;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;

import java.util.ArrayList;
import java.util.List;

import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.rgba;
import static com.mapbox.mapboxsdk.style.layers.Property.LINE_CAP_ROUND;
import static com.mapbox.mapboxsdk.style.layers.Property.LINE_JOIN_ROUND;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineDasharray;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

/**
 * This fragment implement the Interface
 * OnMapReadyCallback to catch the callback onMapReady.
 */
public class MapboxMapFragment extends Fragment implements OnMapReadyCallback, MapboxMap.OnMapClickListener, MapView.OnCameraDidChangeListener {

    /**
     * Tag under which Timber logs exceptions and the parsed params.
     */
    private static final String TAG = MapboxMapFragment.class.getSimpleName();

    /**
     * Argument keys written by newInstance and read back in onCreate, so the params and call id
     * survive the fragment being recreated from its arguments.
     */
    private static final String ARG_MAPBOX_PARAMS = "mapboxMapParams";
    private static final String ARG_MAPBOX_PLUGIN_CALL = "mapboxPluginCall";

    /**
     * After onCreateView has run, the size held here is in pixels, because that method overwrites
     * the dp width and height with scaled values.
     */
    private MapboxMapParams mapboxMapParams;
    /**
     * Replaced by every selectMarker, reused by deselectMarker when present, and cancelled in
     * onDestroy.
     */
    private ValueAnimator markerAnimator;
    /**
     * Layer of the marker most recently grown by selectMarker; onMapClick hands it to
     * deselectMarker when another tap changes the selection.
     */
    private SymbolLayer symbolLayerSelected;
    /**
     * Ids of markers added through addStaticMarker; each id names that marker's image, GeoJSON
     * source and symbol layer. Origin and arrival markers from addMarker use fixed ids that are
     * never stored here, so map clicks and deleteAllMarkers do not reach them.
     */
    private ArrayList<String> layersId;

    // Keeps track of the selected marker feature
    private String featureSelected;

    // Variable to hold the selected state
    private boolean markerSelected;
    /**
     * Normal icon scale of list markers and the end value of the shrink animation; onCreate lowers
     * it to the small size on short maps.
     */
    private Float markerSize;
    /**
     * Last zoom reported through zoomLevelChanged; null until the first pinch ends, so that first
     * pinch always reports.
     */
    private Double currentZoom;
    /**
     * Pixel edge to which Glide scales remote marker icons, filled in onViewCreated from
     * MapboxUtils.getIconSize.
     */
    private int icon_size;
    /**
     * Set in onAttach and again in onCreate, cleared in onDetach. addMarker, addMarkers and
     * addPolyline return early while it is null.
     */
    private OnFragmentInteractionListener mListener;

    // Mapbox.
    private MapView mapView;
    /**
     * Null until onMapReady, so every command that uses it must come after the map has loaded.
     */
    private MapboxMap mapboxMap;

    /**
     * Id of the plugin call that the next resolve or reject answers; the plugin resets it per
     * command through setPluginCallBackId.
     */
    private String pluginCallBackId;
    /**
     * Gathers the coordinates of origin and arrival markers and of every polyline ever drawn, so
     * drawLines fits the camera to all of them together, not only to the newest line.
     */
    private List<Coordinates> pointList;
    /**
     * The number in the ids of the last polyline's source and layers.
     */
    private long polylineNumber;
    
    // Gesture states.
    private static final String began = "began";
    /**
     * Only the ended state makes userIsMovingTheMap and userIsScalingTheMap send an event; began
     * and moved fall through their switches.
     */
    private static final String moved = "moved";
    private static final String ended = "ended";
    /**
     * Stays null when the bridge has no plugin registered as MapboxPlugin.
     */
    private MapboxPlugin mapboxPlugin;

    /**
     * Default constructor.
     */
    public MapboxMapFragment() {
        this.pointList = new ArrayList<>();
        this.markerSelected = false;
        this.layersId = new ArrayList<>();
        this.symbolLayerSelected = null;
        //some fields must be initialised
        this.featureSelected = null;
        this.currentZoom = null;
        // Default scale for non-origin, non-destination icons; onCreate may replace it once the
        // map height is known.
        this.markerSize = MapboxUtils.MARKER_SIZE_DEFAULT;
    }

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @param mapboxConfig The configuration data for the map.
     * @param pluginCall   The id of the plugin call to resolve.
     * @return A new instance of fragment MapboxMapFragment.
     */
    public static MapboxMapFragment newInstance(MapboxMapParams mapboxConfig, String pluginCall) {
        // MapboxMapParams goes in through putSerializable, so it must be Serializable for the
        // bundle to carry it.
        MapboxMapFragment fragment = new MapboxMapFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MAPBOX_PARAMS, mapboxConfig);
        args.putString(ARG_MAPBOX_PLUGIN_CALL, pluginCall);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds a marker image, its source and its symbol layer to the map.
     * @param style           Location style for the marker.
     * @param marker          Marker to set on the map.
     */
    private void addMarkerOnMap(Style style, Marker marker, String markerId, boolean adjustPosition, int markerIcon, String sourceId,
                                String markerLayerId) {
        // Skips the call once the fragment is detached, because decoding the drawable needs the
        // activity's resources.
        if (getActivity() != null && isAdded()) {
            // The bitmap is registered in the style under markerId, which the layer below names as
            // its icon image.
            MapboxUtils.addImage(style, markerId, BitmapFactory.decodeResource(getActivity().getResources(), markerIcon));
            // The source holds a single point feature built from the marker's longitude and
            // latitude, in that order as GeoJSON requires.
            GeoJsonSource geoJsonSource = new GeoJsonSource(sourceId, Feature.fromGeometry(Point.fromLngLat(marker.getMarker().getCoordinates().getLng(), marker.getMarker().getCoordinates().getLat())));
            style.addSource(geoJsonSource);
            SymbolLayer symbolLayer = new SymbolLayer(markerLayerId, sourceId);
            symbolLayer.withProperties(iconImage(markerId), iconAllowOverlap(true));
            if (adjustPosition) {
                // Negative y moves the icon upward on screen by 9; addMarker asks for this only
                // for the arrival marker.
                symbolLayer.withProperties(PropertyFactory.iconOffset(new Float[] { 0f, -9f }));
            }
            style.addLayer(symbolLayer);
        }
    }

    /**
     * Ajoute des points sur la map, par lot.
     *
     * @param style          Location style for the marker.
     * @param featureMarkers Features of the markers to add.
     */
    private synchronized void addStaticMarker(Style style, List<Feature> featureMarkers) {
        // Registers the built-in images first, so that an icon value that is not a URL can resolve
        // as the name of one of them.
        MapboxUtils.addStaticImages(getActivity(), style);
        for (int i = 0; i < featureMarkers.size(); i++) {
            final Feature feature = featureMarkers.get(i);
            final String markerId = feature.getStringProperty("MARKER_ID");
            String markerIcon = feature.getStringProperty("MARKER_ICON_URL");
            // An id already added is skipped; adding it again would reuse an existing source and
            // layer id.
            if (layersId.contains(markerId)) {
                continue;
            }
            layersId.add(markerId);
            if (!markerIcon.startsWith("http") && !markerIcon.startsWith("https") && !markerIcon.startsWith("file://")) {
                style.addSource(new GeoJsonSource(markerId, FeatureCollection.fromFeature(feature)));
                SymbolLayer symbolLayer = new SymbolLayer(markerId, markerId).withProperties(
                        iconImage(get("MARKER_ICON_URL")),
                        iconAllowOverlap(true));

                // Origin and destination icons keep the layer's default icon size; every other
                // icon is scaled by markerSize.
                if (!markerIcon.equalsIgnoreCase(MarkerType.ORIGIN.toString()) && !markerIcon.equalsIgnoreCase(MarkerType.DESTINATION.toString())) {
                    symbolLayer.withProperties(iconSize(markerSize));
                }

                style.addLayer(symbolLayer);
            } else {
                // Remote or file icons load asynchronously; their source and layer are only
                // created once the bitmap is ready, and the id is already in layersId before that
                // happens.
                RequestBuilder<Bitmap> load_bitmap = Glide.with(getActivity())
                        .asBitmap()
                        .load(markerIcon);

                // Glide scales the image to icon_size square and caches both the source and the
                // decoded result on disk.
                load_bitmap.override(icon_size, icon_size)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap myBitmap, Transition<? super Bitmap> transition) {

                                MapboxUtils.addImage(style, markerId, myBitmap);

                                // The source, layer and image all share markerId, which
                                // deleteAllMarkers relies on.
                                initIconManager(markerId, feature, style);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }
                        });
            }
        }

        // The call is resolved once the loop ends, before any pending Glide loads have finished,
        // so remote markers can appear after the resolve.
        JSObject jsObject = new JSObject();
        jsObject.put("added", true);
        mListener.onCapPluginCallResolve(pluginCallBackId, jsObject);
    }

    /**
     * Ajoute l'image dans la map et le feature.
     *
     * @param markerId id of the marker, its source and its layer
     * @param style    style of the map
     */
    private void initIconManager(String markerId, Feature feature, Style style) {
        // Wraps the single feature in a collection so the source carries its MARKER_ID and other
        // properties for clicks and updateMarker.
        FeatureCollection collectionMarker = FeatureCollection.fromFeature(feature);

        GeoJsonSource geoJsonSource = new GeoJsonSource(markerId, collectionMarker);
        style.addSource(geoJsonSource);
        SymbolLayer symbolLayer = new SymbolLayer(markerId, markerId);
        // Unlike built-in icons, the image here is named by markerId rather than read from the
        // feature property, since the bitmap was stored under that id.
        symbolLayer.withProperties(iconImage(markerId),
                iconSize(markerSize),
                iconAllowOverlap(true));
        style.addLayer(symbolLayer);
    }

    /**
     * Converts a LineStringFeature Point to a LatLng object.
     *
     * @param feature the feature from where the point will be obtained
     * @return a LatLng object
     */
    private LatLng convertToLatLng(@NonNull Feature feature) {
        // The cast holds for the marker features built in addMarkers, which are all points;
        // GeoJSON order is longitude then latitude, while LatLng takes latitude first.
        Point symbolPoint = (Point) feature.geometry();
        return new LatLng(symbolPoint.latitude(), symbolPoint.longitude());
    }

    /**
     * Deselects the state of a currently selected marker by making it small.
     *
     * @param selectedMarker the symbol layer of the selected marker
     * @param markerId       the id of the marker
     * @param resetFocus     whether the remembered selected feature is cleared
     */
    private void deselectMarker(@NonNull SymbolLayer selectedMarker, @NonNull String markerId, boolean resetFocus) {
        // Shrinks from the selected scale 0.55 back to markerSize in 300 ms. It reuses the
        // animator created by the last selectMarker, or makes one if none was selected yet.
        if (markerAnimator == null) markerAnimator = new ValueAnimator();
        markerAnimator.setObjectValues(MapboxUtils.MARKER_SIZE_SELECTED, markerSize);
        markerAnimator.setDuration(300);
        // Each frame writes the animated value to the layer's icon size, so the layer visibly
        // shrinks over the 300 ms.
        markerAnimator.addUpdateListener(valueAnimator -> selectedMarker.setProperties(PropertyFactory.iconSize((float) valueAnimator.getAnimatedValue())));
        markerAnimator.start();

        // This flag tells onMapClick whether a marker must be shrunk before another tap is
        // handled.
        markerSelected = false;

        // With resetFocus false, featureSelected is kept so onMapClick can tell a second tap on the
        // same marker.
        if (resetFocus)
            this.featureSelected = null;

        //Notify user that marker is deselected
        final JSObject eventData = new JSObject();
        // The plugin receives markerStateChange with the marker id and selected false, the same
        // event name that selectMarker sends with true.
        eventData.put("markerId", markerId);
        eventData.put("selected", false);
        mapboxPlugin.notifyMapboxPlugin("markerStateChange", eventData);
    }

    /**
     * Traces des lignes des chemins.
     *
     * @param style    Location style for the polyline.
     * @param polyline Polyline to draw on map.
     */
    private void drawLines(Style style, Polyline polyline) {
        // Without an activity the colors cannot be resolved and nothing is drawn or recorded.
        if (this.getActivity() == null) return;

        // The line's points join the shared pointList before drawing, so the camera fit below also
        // covers earlier lines and markers.
        this.pointList.addAll(polyline.getPolylines());
        List<Point> linestringCoordinates = new ArrayList<>();

        for (Coordinates coordinates : polyline.getPolylines()) {
            linestringCoordinates.add(Point.fromLngLat(coordinates.getLng(), coordinates.getLat()));
        }

        // The current time in milliseconds makes the ids unique per call, e.g. source12345 with
        // background Backgrd12345. A second call in the same millisecond takes the next number.
        long numeric = polylineNumber = Math.max(System.currentTimeMillis(), polylineNumber + 1);
        //List of colors
        ArrayList<PolylineColor> colors = polyline.getColors();
        // Drawing needs both the map and its style; the camera fit further down still runs when
        // either is missing.
        if (mapboxMap != null && style != null) {
            //Unique chaine de caractère.
            String source_id = "source" + numeric;
            // The four ids share one number, so each call gets its own source, background, line
            // and dashed layer.
            String Backgrd_id = "Backgrd" + numeric;
            String line_id = "line" + numeric;
            String bean_id = "bean" + numeric;
            //Source des coordonnees pour creer la ligne
            LineString lineString = LineString.fromLngLats(linestringCoordinates);
            // All three layers read this one source, so the line geometry is stored once.
            style.addSource(new GeoJsonSource(source_id, FeatureCollection.fromFeatures(new Feature[] { Feature.fromGeometry(lineString) })));
            //Fond blanc de la ligne
            LineLayer lineBackground = new LineLayer(Backgrd_id, source_id);
            // The white layer is added first, so it lies beneath the colored line at the same 7 px
            // width and shows through where that color is not opaque.
            lineBackground.withProperties(lineCap(LINE_CAP_ROUND), lineJoin(LINE_JOIN_ROUND), lineWidth(7f), lineColor(ContextCompat.getColor(getActivity(), R.color.white)));
            style.addLayer(lineBackground);
            //LineLayer
            LineLayer lineLayer = new LineLayer(line_id, source_id);
            lineLayer.withProperties(lineCap(LINE_CAP_ROUND), lineJoin(LINE_JOIN_ROUND), lineWidth(7f));
            // LineLayer
            if (colors != null && colors.size() >= 1) {
                // The first color paints the main line; Mapbox rgba takes red, green and blue from
                // 0 to 255 and alpha from 0 to 1.
                lineLayer.setProperties(lineColor(rgba(colors.get(0).getR(), colors.get(0).getG(), colors.get(0).getB(), colors.get(0).getA())));
            } else {
                // With no colors the line falls back to the royal blue resource.
                lineLayer.setProperties(lineColor(ContextCompat.getColor(getActivity(), R.color.blue_royal)));
            }
            style.addLayer(lineLayer);
            //For Bean color
            if (colors != null && colors.size() > 1) {
                //LineLayer lineBean
                LineLayer lineBeanLayer = new LineLayer(bean_id, source_id);
                // A second color adds a dashed 4 px line on top; dash lengths are in line widths,
                // so a 0.8 dash and 2 gap at width 4 give 3.2 px dashes with 8 px gaps.
                lineBeanLayer.withProperties(
                        lineDasharray(new Float[] { 0.8f, 2f }),
                        lineCap(LINE_CAP_ROUND), lineJoin(LINE_JOIN_ROUND), lineWidth(4f), lineColor(rgba(colors.get(1).getR(), colors.get(1).getG(), colors.get(1).getB(), colors.get(1).getA())));
                style.addLayer(lineBeanLayer);
            }
        }

        // Bounds need at least two points; with one or none the camera stays where it is.
        if (pointList.size() > 1) {
            ArrayList<LatLng> listLatLng = new ArrayList<>();

            for (Coordinates c : pointList) {
                listLatLng.add(new LatLng(c.getLat(), c.getLng()));
            }

            //Centrage vers la polyline.
            LatLngBounds bounds = new LatLngBounds.Builder()
                    .includes(listLatLng)
                    .build();
            // The camera only moves when padding is given and moveMap is true; padding arrives in
            // dp and is converted, e.g. 20 dp at density 2 gives 40 px.
            EdgePadding edgePadding = polyline.getEdgePadding();
            if (edgePadding != null && polyline.getMoveMap()) {
                mapboxMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, dpToPx(edgePadding.getLeft()),
                        dpToPx(edgePadding.getTop()), dpToPx(edgePadding.getRight()), dpToPx(edgePadding.getBottom())));
            }
        }
    }

    /**
     * @return Mapbox compatible style path
     */
    private String getMapboxStyle() {
        // Matching is case-insensitive and ignores surrounding spaces, so " dark " selects the
        // dark style; any value outside the five names keeps the light default.
        String customStyle = mapboxMapParams.getMapboxConfig().getStyle();
        String mapboxStyle = "mapbox://styles/mapbox/light-v10";

        switch (customStyle.trim().toUpperCase()) {
            case "LIGHT":
                mapboxStyle = "mapbox://styles/mapbox/light-v10";
                break;
            case "DARK":
                mapboxStyle = "mapbox://styles/mapbox/dark-v10";
                break;
            case "OUTDOORS":
                mapboxStyle = "mapbox://styles/mapbox/outdoors-v11";
                break;
            case "SATELLITE":
                mapboxStyle = "mapbox://styles/mapbox/satellite-v9";
                break;
            case "STREETS":
                mapboxStyle = "mapbox://styles/mapbox/streets-v11";
                break;
        }

        return mapboxStyle;
    }

    /**
     * Builds a fresh animator that grows the icon from markerSize to the selected scale over 300
     * ms, then records the layer and, with resetFocus, the feature id. Both callers pass true.
     */
    private void selectMarker(SymbolLayer selectedMarker, String markerId, boolean resetFocus) {

        markerAnimator = new ValueAnimator();
        markerAnimator.setObjectValues(markerSize, MapboxUtils.MARKER_SIZE_SELECTED);
        markerAnimator.setDuration(300);
        markerAnimator.addUpdateListener(valueAnimator -> selectedMarker.setProperties(PropertyFactory.iconSize((float) valueAnimator.getAnimatedValue())));
        markerAnimator.start();

        // Set the layerselected feature state to true to signal it as being selected.
        markerSelected = true;

        // featureSelected is what onMapClick compares against to recognise a second tap on the
        // same marker.
        if (resetFocus)
            featureSelected = markerId;

        // Kept so the next tap elsewhere can shrink this layer without looking it up again.
        symbolLayerSelected = selectedMarker;

        //Notify user that marker is selected
        final JSObject eventData = new JSObject();
        eventData.put("markerId", markerId);
        eventData.put("selected", true);
        mapboxPlugin.notifyMapboxPlugin("markerStateChange", eventData);
    }

    /**
     * Looks the layer up by marker id and applies the requested state; returns false when no such
     * layer exists, for instance an unknown id or a remote icon still loading.
     */
    private boolean selectOrDeselectMarker(MarkerMapBox marker, Style style) {
        SymbolLayer selectedMarker = (SymbolLayer) style.getLayer(marker.getMarkerId());

        if (selectedMarker != null) {
            if (marker.getSelected())
                selectMarker(selectedMarker, marker.getMarkerId(), true);
            else
                deselectMarker(selectedMarker, marker.getMarkerId(), true);
            return true;
        }

        return false;
    }

    /**
     * Truncates after scaling by screen density: 15 dp at density 2.625 gives 39.375, returned as
     * 39.
     */
    private int dpToPx(int size) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
                this.getResources().getDisplayMetrics());
    }

    /**
     * Traite l'event et le notifie.
     *
     * @param event check the state is begin, moved or ended
     */
    private void userIsMovingTheMap(String event) {
        // Only the end of a pan reports, with the visible bounds plus zoom under an event name
        // made of moveEnd_ and the map id.
        switch (event) {
            case ended:
                JSObject visibleCoordinateBounds = getVisibleCoordinateBounds();
                visibleCoordinateBounds.put("zoomLevel", getZoom());
                mapboxPlugin.notifyMapboxPlugin("moveEnd_" + mapboxMapParams.getId(), visibleCoordinateBounds);
                break;
        }
    }

    /**
     * Traite l'event de zoom et le notifie.
     *
     * @param event check the state is begin, moved or ended
     */
    private void userIsScalingTheMap(String event) {
        // The zoom is read for every state, though only the ended case uses it.
        final double currentZoom = getZoom();

        switch (event) {
            case ended:
                // Reports only a real change: if 12.0 was last sent and a pinch ends at 12.0
                // nothing is sent, while ending at 13.5 notifies and stores 13.5.
                if (this.currentZoom == null || this.currentZoom != currentZoom) {
                    JSObject visibleCoordinateBounds = getVisibleCoordinateBounds();
                    visibleCoordinateBounds.put("zoomLevel", currentZoom);
                    mapboxPlugin.notifyMapboxPlugin("zoomLevelChanged_" + mapboxMapParams.getId(), visibleCoordinateBounds);
                    this.currentZoom = currentZoom;
                }
                break;
        }
    }


    /**
     * Adds the origin or the arrival marker on the map.
     *
     * @param marker The marker to add.
     */
    public void addMarker(Marker marker) {
        // Ignored while detached or without a listener, so no call is resolved in that case.
        if (getActivity() == null || !isAdded() || mListener == null) {
            return;
        }
        // The point joins pointList so a later polyline's camera fit includes it.
        this.pointList.add(marker.getMarker().getCoordinates());
        mapboxMap.getStyle(style -> {
            // An image URL of origin in any letter case picks the origin slot; any other value is
            // placed as the arrival marker, with fixed ids for each slot.
            if (marker.getMarker().getImageUrl().equalsIgnoreCase("origin")) {
                addMarkerOnMap(style, marker, "marker-origin", false, R.drawable.origine, "source-origin", "layer-origin");
                final JSObject eventData = new JSObject();
                eventData.put("added", true);
                mListener.onCapPluginCallResolve(pluginCallBackId, eventData);
            } else {
                // The arrival icon is lifted by the offset set in addMarkerOnMap.
                addMarkerOnMap(style, marker, "marker-arrival", true, R.drawable.destination, "source-arrival", "layer-arrival");
                final JSObject eventData = new JSObject();
                eventData.put("added", true);
                mListener.onCapPluginCallResolve(pluginCallBackId, eventData);
            }
        });
    }

    /**
     * Ajoute un marqueur sur la map.
     *
     * @param markersJson Json pour les différents marqueurs.
     */
    public void addMarkers(ArrayList<MarkerMapBox> markersJson) {
        // Collects markers whose id is null or empty so the whole batch can be rejected with them
        // listed.
        ArrayList<MarkerMapBox> invalidJsonMarkers = new ArrayList<>();

        if (getActivity() == null || !isAdded() || mListener == null) {
            return;
        }

        List<Feature> features = new ArrayList<>();
        mapboxMap.getStyle(style -> {

            for (MarkerMapBox markerJSON : markersJson) {
                // A marker without an id cannot name its source and layer, so it is set aside.
                if(markerJSON.getMarkerId() == null || markerJSON.getMarkerId().isEmpty()) {// compute markers with invalid json
                    invalidJsonMarkers.add(markerJSON);
                    continue;
                }

                // These properties are later read by addStaticMarker for the icon, by onMapClick
                // for id and interactivity, and by updateMarker.
                Feature markerFeature = Feature.fromGeometry(Point.fromLngLat(markerJSON.getCoordinates().getLng(), markerJSON.getCoordinates().getLat()));
                markerFeature.addStringProperty("MARKER_ID", markerJSON.getMarkerId());
                markerFeature.addStringProperty("MARKER_ICON_URL", markerJSON.getImageUrl());
                markerFeature.addStringProperty("MARKER_TITLE", markerJSON.getTitle());
                markerFeature.addStringProperty("MARKER_SUBTITLE", markerJSON.getSubtitle());
                markerFeature.addBooleanProperty("MARKER_INTERACTIVE", markerJSON.getInteractive());
                markerFeature.addBooleanProperty("MARKER_SELECTED", markerJSON.getSelected());
                features.add(markerFeature);
            }

            // One bad marker rejects the whole batch and none of the valid ones are added; Gson
            // serializes the bad entries into the message.
            if (!invalidJsonMarkers.isEmpty()) {
                final String jsonString = new Gson().toJson(invalidJsonMarkers);
                mListener.onCapPluginCallReject(pluginCallBackId, "Unable to add markers, " +
                        "Please check those bad marker json objects: " + jsonString);
            } else {
                addStaticMarker(style, features);
            }
        });
    }

    /**
     * Ajoute la polyline sur la map.
     *
     * @param polyline Polyline to draw on map.
     */
    public synchronized void addPolyline(Polyline polyline) {
        // Ignored while detached or without a listener, so no call is resolved in that case.
        if (getActivity() == null || !isAdded() || mListener == null) {
            return;
        }

        // Drawing waits for the style, while the call below is resolved right after the request is
        // made.
        mapboxMap.getStyle(style -> drawLines(style, polyline));

        final JSObject eventData = new JSObject();
        eventData.put("added", true);
        mListener.onCapPluginCallResolve(pluginCallBackId, eventData);
    }

    /**
     * Centre the camera on a specific latLng.
     *
     * @param centerMapArgs Utils for centering the map.
     */
    public void centerMap(CenterMapArgs centerMapArgs) {
        // Any failure, such as missing coordinates or a map not yet ready, turns into a reject
        // with the exception message.
        try {
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(centerMapArgs.getCoordinates().getLat(), centerMapArgs.getCoordinates().getLng()))
                    .zoom(centerMapArgs.getZoomLevel())
                    .build();

            // The camera animates for 2000 ms, but the call is resolved as soon as the animation
            // starts.
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 2000);

            JSObject jsObject = new JSObject();
            jsObject.put("centred", true);
            mListener.onCapPluginCallResolve(pluginCallBackId, jsObject);
        } catch (Exception e) {
            mListener.onCapPluginCallReject(pluginCallBackId, "Map centering failed. " + e.getMessage());
            timber.log.Timber.tag(TAG).v(e);
        }
    }

    /**
     * Supprime tout les markers de la carte.
     */
    public void deleteAllMarkers() {
        // Works whether or not the style is loaded; the result flag says which.
        final JSObject eventData = new JSObject();
        Style style;
        try {
            if ((style = mapboxMap.getStyle()) != null) {
                // Every id in layersId owns an image, a layer and a source under that same id, and
                // the layer goes before the source it still uses.
                for (String id : layersId) {
                    //Delete layersId with their ids && the images & sources
                    style.removeImage(id);
                    style.removeLayer(id);
                    style.removeSource(id);
                }
                eventData.put("removed", true);
            } else {
                // With no style nothing is removed, but the id list below is still emptied.
                eventData.put("removed", false);
            }

            this.layersId.clear();
            this.layersId = new ArrayList<>();
            // Resolves with removed true or false; an exception from the style calls rejects
            // instead.
            mListener.onCapPluginCallResolve(pluginCallBackId, eventData);
        } catch (Exception e) {
            mListener.onCapPluginCallReject(pluginCallBackId, "removed fail. " + e.getMessage());
            timber.log.Timber.tag(TAG).v(e);
        }
    }

    /**
     * @return the mapbox Map Params
     */
    public MapboxMapParams getMapboxMapParams() {
        return mapboxMapParams;
    }

    /**
     * Get the visible coordinatesBounds of the map.
     *
     * @return a map of visible map LatLngBounds.
     */
    public JSObject getVisibleCoordinateBounds() {
        // On failure this returns an object holding only the error instead of throwing, and
        // callers still add zoomLevel to it.
        JSObject jsObject = null;
        try {
            VisibleRegion vr = mapboxMap.getProjection().getVisibleRegion();

            //Limites de la carte.
            jsObject = new JSObject();
            //Latitude de l'angle Sud-Ouest
            jsObject.put("southWestLat", vr.latLngBounds.getSouthWest().getLatitude());
            //Longitude de l'angle Sud-Ouest
            jsObject.put("southWestLng", vr.latLngBounds.getSouthWest().getLongitude());
            //Latitude de l'angle Nord-Est
            jsObject.put("northEastLat", vr.latLngBounds.getNorthEast().getLatitude());
            //Longitude de l'angle Nord-Est
            jsObject.put("northEastLng", vr.latLngBounds.getNorthEast().getLongitude());

        } catch (Exception e) {
            jsObject = new JSObject();
            jsObject.put("getVisibleCoordinateBounds error", e);
            timber.log.Timber.tag(TAG).v(e);
        }
        return jsObject;
    }

    /**
     * @return the current camera zoom level
     */
    public final double getZoom() {
        // Needs mapboxMap, so it must not run before onMapReady.
        return mapboxMap.getCameraPosition().zoom;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that does not implement the listener stops attachment with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCameraDidChange(boolean animated) {
        // Animated camera moves, such as centerMap and the ease after a marker tap, also send
        // moveEnd; the non-animated moveCamera in drawLines does not.
        if (animated) {
            userIsMovingTheMap(ended);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the listener from the activity again, which replaces the value onAttach stored.
        mListener = (OnFragmentInteractionListener) getActivity();
        // The plugin is fetched from the shared bridge; without it the marker and gesture events
        // below have nowhere to go.
        PluginHandle instanceMapboxPlugin = DataHolder.bridge.getPlugin("MapboxPlugin");

        if(instanceMapboxPlugin != null) {
            mapboxPlugin = (MapboxPlugin) instanceMapboxPlugin.getInstance();
        }

        // Without arguments no params are read and mapView stays null.
        if (getArguments() != null) {
            mapboxMapParams = (MapboxMapParams) getArguments().getSerializable(ARG_MAPBOX_PARAMS);
            timber.log.Timber.tag(TAG).v("mapboxMapParams as Java object + " + mapboxMapParams.toString());
            pluginCallBackId = getArguments().getString(ARG_MAPBOX_PLUGIN_CALL);
            //here when display map on height 340, the defautl marker size will be reduced
            if(mapboxMapParams.getSize().getHeight() <= MapboxUtils.SMALL_MAP_HEIGHT_MAX) {
                markerSize = MapboxUtils.MARKER_SIZE_SMALL;
            }

            // Compass, attribution and each gesture type are switched on or off from the config
            // before the MapView exists, since these options are given at construction.
            MapboxMapOptions options = new MapboxMapOptions();
            options.compassEnabled(mapboxMapParams.getMapboxConfig().getControls().getCompass());
            options.attributionEnabled(mapboxMapParams.getMapboxConfig().getControls().getAttributionButton());
            options.rotateGesturesEnabled(mapboxMapParams.getMapboxConfig().getGestures().getRotate());
            options.scrollGesturesEnabled(mapboxMapParams.getMapboxConfig().getGestures().getScroll());
            options.zoomGesturesEnabled(mapboxMapParams.getMapboxConfig().getGestures().getZoom());
            options.tiltGesturesEnabled(mapboxMapParams.getMapboxConfig().getGestures().getTilt());
            // The MapView is built in code and later placed into the inflated container by
            // onCreateView.
            mapView = new MapView(getActivity(), options);
            mapView.addOnCameraDidChangeListener(this);
            // The MapView needs each fragment lifecycle step forwarded to it, starting here with
            // onCreate.
            mapView.onCreate(savedInstanceState);
            MapboxUtils.disableTelemetry();
        } else {
            timber.log.Timber.tag(TAG).i("No map to show");
        }
    }

    /**
     * Crée la vue de la carte, puis applique sa taille et sa position.
     *
     * @param inflater           layout
     * @param container layout
     * @param savedInstanceState layout
     * @return layout
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is not attached to container; the MapView from onCreate becomes the
        // child of its map container.
        View rootView = inflater.inflate(R.layout.simple_map, container, false);
        ViewGroup layout = rootView.findViewById(R.id.mapViewContainer);
        layout.addView(mapView);

        // DisplayMetrics provides us with the current screen density
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics cover the full display including system bars, and their density converts dp
        // to pixels.
        display.getRealMetrics(metrics);

        // Width and height are scaled by density and truncated, e.g. 360 dp at density 2.75 gives
        // 990 px.
        int width = (int) (mapboxMapParams.getSize().getWidth() * metrics.density);
        int height = (int) (mapboxMapParams.getSize().getHeight() * metrics.density);
        // The params keep the pixel values from now on, so later readers of the size get pixels,
        // not dp.
        mapboxMapParams.getSize().setWidth(width);
        mapboxMapParams.getSize().setHeight(height);

        // Set the width and the height of the view
        layout.setLayoutParams(new CoordinatorLayout.LayoutParams(width, height));
        layout.requestLayout();

        // Set the top and left positions of the view
        FrameLayout.LayoutParams rootLayoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        rootLayoutParams.topMargin = (int) (mapboxMapParams.getSize().getTop() * metrics.density);
        rootLayoutParams.leftMargin = (int) (mapboxMapParams.getSize().getLeft() * metrics.density);

        // Add gradient view if needed
        if (mapboxMapParams.getGradient()) {
            // With the gradient flag set, the overlay view gets a top-to-bottom gradient from the
            // colors in the transparent_gradient array.
            ViewGroup container_gradient = rootView.findViewById(R.id.mapFlatFragment_gradientView);
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    getContext().getResources().getIntArray(R.array.transparent_gradient));
            container_gradient.setBackground(gradient);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The click listener is only registered once the map is ready, so it is removed only when
        // the map exists.
        if (mapboxMap != null) {
            mapboxMap.removeOnMapClickListener(this);
        }

        // Stops a running size animation so it no longer writes to the layer.
        if (markerAnimator != null) markerAnimator.cancel();
        
        // The MapView is destroyed after the listener and animator are released.
        mapView.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so commands reaching a detached fragment take their early return instead of
        // calling a gone activity.
        mListener = null;
    }

    @Override
    public void onLowMemory() {
        //Low memory
        super.onLowMemory();
        // Forwarded so the MapView can free its own caches.
        mapView.onLowMemory();
    }

    @Override
    public boolean onMapClick(@NonNull LatLng point) {
        // Returning true consumes the click and false lets other listeners see it; without a style
        // the click is consumed with no action.
        Style style = mapboxMap.getStyle();

        if (style != null) {
            final PointF pixel = mapboxMap.getProjection().toScreenLocation(point);
            // Only layers of added list markers are hit-tested, so taps on lines, origin or
            // arrival find nothing.
            List<Feature> features = mapboxMap.queryRenderedFeatures(pixel, layersId.toArray(new String[layersId.size()]));
            if (!features.isEmpty()) {

                // When several markers are under the tap, the last feature of the list is used.
                Feature mFeature = features.get(features.size() - 1);
                Boolean interactive = mFeature.getBooleanProperty("MARKER_INTERACTIVE");

                // Non-interactive markers fall through and the click returns false without
                // changing selection.
                if (interactive != null && interactive) {
                    SymbolLayer mSymbolLayer = (SymbolLayer) style.getLayer(mFeature.getStringProperty("MARKER_ID"));

                    // The previous marker is shrunk but its id is kept, so the check below can
                    // tell whether the same marker was tapped again.
                    if (markerSelected) {
                        deselectMarker(symbolLayerSelected, featureSelected, false);
                    }

                    // A second tap on the selected marker only deselects it: with A selected,
                    // tapping A shrinks A, clears the id and returns false.
                    if (featureSelected != null && featureSelected.equals(mFeature.getStringProperty("MARKER_ID"))) {
                        this.featureSelected = null;
                        return false;
                    }

                    if (features.size() > 0) {
                        // Tapping marker B while A is selected shrinks A above, then records and
                        // grows B here.
                        featureSelected = mFeature.getStringProperty("MARKER_ID");
                        selectMarker(mSymbolLayer, mFeature.getStringProperty("MARKER_ID"), true);

                        // The camera eases to the tapped marker, which also raises a moveEnd
                        // through onCameraDidChange.
                        mapboxMap.easeCamera(CameraUpdateFactory.newLatLng(convertToLatLng(mFeature)));
                    }

                    return true;
                }
            } else if (markerSelected) {
                // A tap on empty map clears any selection, including the remembered id.
                deselectMarker(symbolLayerSelected, featureSelected, true);
            }

            return false;
        }

        return true;
    }

    /**
     * Here is executed when the map is fully available for usage.
     *
     * @param mapboxMap here is the value.
     */
    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        // Stored first because every command and listener depends on this reference.
        this.mapboxMap = mapboxMap;
        
        // Load the new style.
        mapboxMap.setStyle(getMapboxStyle(), style -> {
            // Map is set up and the style has loaded.
            JSObject eventData = new JSObject();
            // The creation call is resolved with the map id only after the style has loaded, so
            // markers and lines added afterwards have a style to go into.
            eventData.put("mapViewLoaded", true);
            eventData.put("mapId", mapboxMapParams.getId());
            mListener.onCapPluginCallResolve(pluginCallBackId, eventData);
        });

        // Gesture sur les markers.
        mapboxMap.addOnMapClickListener(this);

        //Scale of the map
        mapboxMap.addOnScaleListener(new MapboxMap.OnScaleListener() {

            // Every scale stage is passed on, and userIsScalingTheMap acts only on the end.
            @Override
            public void onScaleBegin(@NonNull StandardScaleGestureDetector detector) {
                userIsScalingTheMap(began);
            }

            @Override
            public void onScale(@NonNull StandardScaleGestureDetector detector) {
                userIsScalingTheMap(moved);
            }

            @Override
            public void onScaleEnd(@NonNull StandardScaleGestureDetector detectorZoom) {
                userIsScalingTheMap(ended);
            }
        });

        // Move stages log the gesture's focal point, and only the end triggers a notification.
        mapboxMap.addOnMoveListener(new MapboxMap.OnMoveListener() {
            @Override
            public void onMoveBegin(@NonNull MoveGestureDetector detector) {
                Log.d("beginGesture", detector.getFocalPoint().toString());
                userIsMovingTheMap(began);
            }

            @Override
            public void onMove(@NonNull MoveGestureDetector detector) {
                Log.d("moveGesture", detector.getFocalPoint().toString());
                userIsMovingTheMap(moved);
            }

            @Override
            public void onMoveEnd(@NonNull MoveGestureDetector detector) {
                Log.d("endGesture", detector.getFocalPoint().toString());
                userIsMovingTheMap(ended);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        //SaveInstance state
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map is requested once the view exists; onMapReady runs when it is ready.
        mapView.getMapAsync(this);

        // Icon size is computed here, after the fragment has an activity.
        icon_size = MapboxUtils.getIconSize(getActivity());
    }

    /**
     * Save the params of the map.
     */
    public void setMapboxMapParams(MapboxMapParams mapboxConfig) {
        // Replaces the params, including the size later read by onCreateView and the id used in
        // event names.
        this.mapboxMapParams = mapboxConfig;
    }

    /**
     * Resolves added false when the style is not loaded or the marker has no layer, and true once
     * the state was applied.
     */
    public void setMarkerState(MarkerMapBox markerSelect) {
        final JSObject eventData = new JSObject();
        Style style = mapboxMap.getStyle();
        if (style == null) {
            eventData.put("added", false);
        } else {
            // A select or deselect here also sends a markerStateChange event to the plugin.
            boolean availableMarker = this.selectOrDeselectMarker(markerSelect, style);
            eventData.put("added", availableMarker);
        }
        mListener.onCapPluginCallResolve(pluginCallBackId, eventData);
    }

    /**
     * Set plugin callback id from the cap plugin.
     *
     * @param pluginCallBackId id of the plugin call to resolve
     */
    public String getPluginCallBackId() {
        // Returns the id of the call that the next resolve or reject will answer.
        return pluginCallBackId;
    }

    public void setPluginCallBackId(String pluginCallBackId) {
        // Each command resolves or rejects the id set here, so it must be set to that command's
        // call before it runs.
        this.pluginCallBackId = pluginCallBackId;
    }

    /**
     * Update a marker feature from the marker id.
     * @param updatedMarker the marker to update from the map
     */
    public synchronized void updateMarker(MarkerMapBox updatedMarker) {
        // Any field left null keeps the marker's current value; the two booleans are read as plain
        // boolean values.
        String markerId = updatedMarker.getMarkerId();
        String iconUrl = updatedMarker.getImageUrl();
        String markerTitle =  updatedMarker.getTitle();
        String markerSubtitle =  updatedMarker.getSubtitle();
        boolean interactive =  updatedMarker.getInteractive();
        boolean selected =  updatedMarker.getSelected();

        // Ids never added are answered with added false.
        if(!layersId.contains(markerId)) { // marker not yet added
            final JSObject eventData = new JSObject();
            eventData.put("added", false);
            mListener.onCapPluginCallResolve(pluginCallBackId, eventData);
            return;
        }

        // All changes wait for the style, and the call is resolved from inside this callback.
        mapboxMap.getStyle(style -> {
            final JSObject eventData = new JSObject();
            try {
                // The marker's source shares its id; if it is not a GeoJSON source the properties
                // stay as they are.
                GeoJsonSource markerSource = style.getSourceAs(markerId);

                if (markerSource != null) {
                    // The feature is found by its MARKER_ID property; edits only reach the map
                    // through the setGeoJson call below.
                    List<Feature> markerFeatures = markerSource.querySourceFeatures(Expression.eq(Expression.get("MARKER_ID"), markerId));
                    if(!markerFeatures.isEmpty() && markerFeatures.get(0) != null) {
                        Feature markerFeature = markerFeatures.get(0);

                        // A property is replaced by removing the old value and adding the new one.
                        if(iconUrl != null) {
                            markerFeature.removeProperty("MARKER_ICON_URL");
                            markerFeature.addStringProperty("MARKER_ICON_URL", iconUrl);
                        }

                        if(markerTitle != null) {
                            markerFeature.removeProperty("MARKER_TITLE");
                            markerFeature.addStringProperty("MARKER_TITLE", markerTitle);
                        }

                        if(markerSubtitle != null) {
                            markerFeature.removeProperty("MARKER_SUBTITLE");
                            markerFeature.addStringProperty("MARKER_SUBTITLE", markerSubtitle);
                        }

                        // XOR is true only when the values differ, so the flag is rewritten only
                        // on change.
                        if (interactive ^ markerFeature.getBooleanProperty("MARKER_INTERACTIVE")) {
                            markerFeature.removeProperty("MARKER_INTERACTIVE");
                            markerFeature.addBooleanProperty("MARKER_INTERACTIVE", interactive);
                        }

                        if (selected ^ markerFeature.getBooleanProperty("MARKER_SELECTED")) {
                            markerFeature.removeProperty("MARKER_SELECTED");
                            markerFeature.addBooleanProperty("MARKER_SELECTED", selected);
                        }

                        // New coordinates build a fresh feature at the new point with the edited
                        // properties, then the selection state is applied to the marker's layer.
                        if(updatedMarker.getCoordinates() != null) {
                            markerFeature = Feature.fromGeometry(
                                    Point.fromLngLat(updatedMarker.getCoordinates().getLng(), updatedMarker.getCoordinates().getLat()),
                                    markerFeature.properties()
                            );

                            // Apply the selection state of the moved marker
                            selectOrDeselectMarker(updatedMarker, style);
                        }

                        // Writing the feature back replaces the source's data, which redraws the
                        // marker with its new properties and position.
                        markerSource.setGeoJson(markerFeature);
                    }
                }

                // The layer is fetched once so both icon branches below can repoint it.
                final SymbolLayer markerLayer = (SymbolLayer) style.getLayer(markerId);

                // A URL icon is reloaded through Glide, stored under markerId in place of the old
                // image, and the layer is pointed at that fixed image name.
                if(iconUrl != null && (iconUrl.startsWith("http") || iconUrl.startsWith("https") || iconUrl.startsWith("file://"))) {
                    RequestBuilder<Bitmap> load_bitmap = Glide.with(getActivity())
                            .asBitmap()
                            .load(iconUrl);

                    load_bitmap.override(icon_size, icon_size)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap marker, Transition<? super Bitmap> transition) {
                                    // Replace the image so that the layer renders the new icon
                                    MapboxUtils.removeImage(style, markerId);
                                    MapboxUtils.addImage(style, markerId, marker);

                                    if(markerLayer != null) {
                                        markerLayer.setProperties(
                                                iconImage(markerId)
                                        );
                                    }
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable drawable) {
                                }
                            });
                } else if (iconUrl != null) {
                    // A named icon is read again from the feature's MARKER_ICON_URL property,
                    // which the source now holds.
                    if(markerLayer != null) {
                        markerLayer.setProperties(
                                iconImage(get("MARKER_ICON_URL"))
                        );
                    }
                }

                // Resolves as soon as the source is updated, before any Glide load has finished.
                eventData.put("added", true);
                mListener.onCapPluginCallResolve(pluginCallBackId, eventData);
            } catch (NullPointerException e) {
                eventData.put("added", false);
                mListener.onCapPluginCallResolve(pluginCallBackId, eventData);
            }
        });
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {

        /**
         * Answers the plugin call with this id with the given result object.
         */
        void onCapPluginCallResolve(String callbackId, JSObject object);

        /**
         * Fails the plugin call with this id, passing the given message.
         */
        void onCapPluginCallReject(String callbackId, String errorMessage);
    }
}
