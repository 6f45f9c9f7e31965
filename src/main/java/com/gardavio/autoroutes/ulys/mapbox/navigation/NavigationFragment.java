/*
 * Hosts the Mapbox turn-by-turn NavigationView for a Capacitor plugin and reports back to the web
 * side through plugin events and through resolves or rejects of a pending plugin call. newInstance
 * packs a NavigationConfig and a callback id, and onCreate reads them back. onViewCreated
 * initializes the view, which later calls onNavigationReady; that picks an origin, fetchRoute asks
 * the Directions API, and startNavigation hands the first route to the view. Route, progress,
 * night-mode and marker-selection updates go out through mapboxPlugin, while call results go to
 * the host activity keyed by pluginCallBackId. Each marker id names an image, a GeoJSON source and
 * a symbol layer kept in layersId, and DataHolder.isNavigationRunning gates progress reporting
 * across lifecycle callbacks.
 */
package com.gardavio.autoroutes.ulys.mapbox.navigation;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginHandle;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.android.navigation.ui.v5.NavigationView;
import com.mapbox.services.android.navigation.ui.v5.NavigationViewOptions;
import com.mapbox.services.android.navigation.ui.v5.OnNavigationReadyCallback;
import com.mapbox.services.android.navigation.ui.v5.RecenterButton;
import com.mapbox.services.android.navigation.ui.v5.listeners.NavigationListener;
import com.mapbox.services.android.navigation.ui.v5.listeners.RouteListener;
import com.mapbox.services.android.navigation.ui.v5.map.NavigationMapboxMap;
import com.mapbox.services.android.navigation.ui.v5.map.WayNameView;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigation;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigationOptions;
import com.mapbox.services.android.navigation.v5.navigation.NavigationRoute;
import com.mapbox.services.android.navigation.v5.routeprogress.ProgressChangeListener;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;
import com.gardavio.autoroutes.ulys.DataHolder;
import com.gardavio.autoroutes.ulys.R;
import com.gardavio.autoroutes.ulys.mapbox.CustomNavigationNotification;
import com.gardavio.autoroutes.ulys.mapbox.MapboxPlugin;
import com.gardavio.autoroutes.ulys.mapbox.flatmap.model.MarkerMapBox;
import com.gardavio.autoroutes.ulys.mapbox.flatmap.model.MarkerType;
import com.gardavio.autoroutes.ulys.mapbox.navigation.model.NavigationConfig;
import com.gardavio.autoroutes.ulys.util.MapboxUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class NavigationFragment extends Fragment implements OnNavigationReadyCallback, NavigationListener, ProgressChangeListener, RouteListener, MapboxMap.OnMapClickListener {
    /**
     * Event name onArrival sends to the plugin; the isArrived guard limits it to once per fragment
     * instance.
     */
    private static final String EVENT_NAVIGATION_END = "endNavigation";

    /**
     * Route-overview padding in dp, converted to pixels when the global-view button is pressed and
     * passed to showRouteOverview in the order left, top, right, bottom.
     */
    public static final int MAPBOX_PADDING_TOP = 174;
    public static final int MAPBOX_PADDING_RIGHT = 50;
    public static final int MAPBOX_PADDING_LEFT = 50;
    public static final int MAPBOX_PADDING_BOTTOM = 164;
    public static final int MAPBOX_MIN_ZOOM = 0;
    public static final int MAPBOX_MAX_ZOOM = 23;
    private static final String TAG = NavigationFragment.class.getSimpleName();
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_NAVIGATION_CONFIG = "navigationConfig";
    private static final String ARG_MAPBOX_PLUGIN_CALL = "mapboxPluginCall";
    /**
     * Ids of markers added so far. Each id is also the name of the marker's image, GeoJSON source
     * and symbol layer in the style, so one list drives click queries, duplicate skipping in
     * addStaticMarker, the existence check in updateMarker and removal in deleteAllNavMarkers.
     */
    private ArrayList<String> layersId = new ArrayList<>();
    private OnFragmentInteractionListener mListener;
    private NavigationConfig navigationConfig;
    /**
     * Callback id of the pending plugin call; every resolve and reject in this class targets it,
     * and setPluginCallBackId lets the host redirect later results to a newer call.
     */
    private String pluginCallBackId;
    private NavigationView navigationView;
    private FloatingActionButton globalViewFab;
    /**
     * Shared by selectMarker and deselectMarker; selectMarker replaces it with a fresh animator
     * each time.
     */
    private ValueAnimator markerAnimator;
    /**
     * Pixel width and height that Glide scales remote marker icons to, taken from
     * MapboxUtils.getIconSize at the end of onViewCreated.
     */
    private int icon_size;
    private MapboxPlugin mapboxPlugin;
    /**
     * Set on the first onArrival and never reset, so the end-of-navigation event reaches the
     * plugin at most once.
     */
    private boolean isArrived;
    /**
     * Current selection: markerSelected tells whether some marker is enlarged, symbolLayerSelected
     * holds its layer and featureSelected its id; onMapClick uses featureSelected to detect a
     * second tap on the same marker.
     */
    private boolean markerSelected = false;
    private SymbolLayer symbolLayerSelected = null;
    private String featureSelected = null;

    public NavigationFragment() {
    }

    /**
     * Accepts every off-route point, so no reroute is vetoed here; onOffRoute then requests the
     * new route itself.
     */
    @Override
    public boolean allowRerouteFrom(Point point) {
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; attaching to anything
        // else throws, so plugin call results always have a receiver while the fragment is
        // attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the activity is not held after detach.
        mListener = null;
    }

    @Override
    public void onCancelNavigation() {
        // A cancel from the navigation UI only stops the session inside the view; the plugin is
        // not notified here.
        navigationView.stopNavigation();
    }

    @Override
    public void onArrival() {
        // Later arrivals return at once; the first one logs the destination name and sends
        // endNavigation with an empty payload.
        if (isArrived) {
            return;
        }
        isArrived = true;
        timber.log.Timber.i(TAG, "Arrived to destination : %s", navigationConfig.getDestination().getName());
        mapboxPlugin.notifyMapboxPlugin(EVENT_NAVIGATION_END, new JSObject());
    }

    @Override
    public void onNavigationFinished() {
        timber.log.Timber.d(TAG, "onNavigationFinished fired");
    }

    @Override
    public void onNavigationReady(boolean isRunning) {
        // Origin order: the newest platform last-known fix, then the fused provider's last
        // location, then the origin from the config. The destination always comes from the config.
        // If neither location permission is granted, getLastBestLocation returns null and the
        // permission check below fails too, so no route is requested.
        Location lastLocation = getLastBestLocation();
        if (lastLocation == null) {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(getActivity());
            int finePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            int coarsePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);

            if (finePermission == PackageManager.PERMISSION_GRANTED || coarsePermission == PackageManager.PERMISSION_GRANTED) {
                Task<Location> task = client.getLastLocation();

                // The activity-scoped listener is removed when the activity stops, so a late
                // result does not start a route after that point.
                task.addOnSuccessListener(getActivity(), location -> {
                    Point origin;
                    if (location != null) {
                        origin = Point.fromLngLat(location.getLongitude(), location.getLatitude());
                    } else {
                        origin = Point.fromLngLat(navigationConfig.getOrigin().getLng(),
                                navigationConfig.getOrigin().getLat());
                    }
                    Point destination = Point.fromLngLat(navigationConfig.getDestination().getLng(),
                            navigationConfig.getDestination().getLat());
                    fetchRoute(origin, destination, false);
                });

                // Any failure of the fused lookup rejects the pending plugin call with this fixed
                // message.
                task.addOnFailureListener(getActivity(), e -> {
                    timber.log.Timber.tag(TAG).d("Location" + e.toString());
                    timber.log.Timber.tag(TAG).d("GPS requires permission");
                    mListener.onCapPluginCallReject(pluginCallBackId, "GPS requires permission");
                });
            }
        } else {
            Point origin = Point.fromLngLat(lastLocation.getLongitude(), lastLocation.getLatitude());
            Point destination = Point.fromLngLat(navigationConfig.getDestination().getLng(),
                    navigationConfig.getDestination().getLat());
            fetchRoute(origin, destination, false);
        }

    }

    /**
     * Builds a Directions request with the app's Mapbox token; the waypoint names come from the
     * config even when the origin is the device position. The reply arrives asynchronously. A null
     * body or an empty route list ends silently; otherwise the first route starts navigation and a
     * routeComputed event carries its polyline, its distance and isRerouting.
     */
    private void fetchRoute(Point origin, Point destination, boolean isRerouting) {
        NavigationRoute.Builder builder = NavigationRoute.builder(getContext())
                .accessToken(Mapbox.getAccessToken()).origin(origin)
                .destination(destination)
                .addWaypointNames(navigationConfig.getOrigin().getName(),
                        navigationConfig.getDestination().getName());
        builder.build()
                .getRoute(new SimplifiedCallback() {
                    @Override
                    public void onResponse(retrofit2.Call<DirectionsResponse> call, Response<DirectionsResponse> response) {

                        if (response.body() == null) {
                            return;
                        }

                        if (response.body().routes().isEmpty() || response.body().routes().get(0) == null) {
                            return;
                        }

                        // The view receives the new route before routeComputed is sent, so
                        // listeners hear the event after navigation has switched to it.
                        startNavigation(response.body().routes().get(0));
                        JSObject formattedRoute = new JSObject();
                        formattedRoute.put("routePolyline", response.body().routes().get(0).geometry());
                        formattedRoute.put("routeDistance", response.body().routes().get(0).distance());
                        formattedRoute.put("isRerouting", isRerouting);
                        mapboxPlugin.notifyMapboxPlugin("routeComputed", formattedRoute);
                    }
                });
    }

    /**
     * Picks the more recent of the GPS and network last-known fixes, treating a missing fix as
     * time 0. Without either permission it returns null without querying.
     */
    private Location getLastBestLocation() {
        LocationManager mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        int finePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        int coarsePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);

        if (finePermission == PackageManager.PERMISSION_GRANTED || coarsePermission == PackageManager.PERMISSION_GRANTED) {
            Location gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            long GPSLocationTime = 0;
            if (null != gpsLocation) {
                GPSLocationTime = gpsLocation.getTime();
            }

            long NetLocationTime = 0;
            if (null != networkLocation) {
                NetLocationTime = networkLocation.getTime();
            }

            // GPS wins only when strictly newer. Example: GPS at 1000 and network at 900 gives 100
            // > 0, so GPS. With no GPS fix and network at 900, the difference is -900, so network.
            // With both missing, the difference is 0, so networkLocation is returned, which is
            // null. Equal times also return network.
            if (0 < GPSLocationTime - NetLocationTime) {
                return gpsLocation;
            } else {
                return networkLocation;
            }
        }

        return null;
    }

    @Override
    public void onNavigationRunning() {
        // Setting the shared flag is what lets onProgressChange start forwarding updates.
        DataHolder.isNavigationRunning = true;
        JSObject trackingInfo = new JSObject();
        JSObject resultObject = new JSObject();
        resultObject.put("displayed", true);
        resultObject.put("trackingInfo", trackingInfo);
        // Masking uiMode with UI_MODE_NIGHT_YES and comparing with it is true only while the night
        // configuration is active.
        resultObject.put("isNightStyle", (getActivity().getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_YES) == Configuration.UI_MODE_NIGHT_YES);
        // The same object is both broadcast as nightModeUpdate and used to resolve the pending
        // call, with displayed true and an empty trackingInfo.
        mapboxPlugin.notifyMapboxPlugin("nightModeUpdate", resultObject);
        mListener.onCapPluginCallResolve(pluginCallBackId, resultObject);
    }


    @Override
    public void onFailedReroute(String errorMessage) {
    }

    @Override
    public void onOffRoute(Point offRoutePoint) {
        // The SDK-supplied offRoutePoint is ignored; the reroute starts from the device's last
        // known fix and is skipped when there is none.
        Location lastLocation = getLastBestLocation();
        if (lastLocation == null) {
            return;
        }
        Point origin = Point.fromLngLat(lastLocation.getLongitude(), lastLocation.getLatitude());
        Point destination = Point.fromLngLat(navigationConfig.getDestination().getLng(),
                navigationConfig.getDestination().getLat());
        // Passing true marks the resulting routeComputed event as a reroute.
        fetchRoute(origin, destination, true);
    }

    @Override
    public void onRerouteAlong(DirectionsRoute directionsRoute) {

    }

    /**
     * Implemented by the host activity; both methods receive the id held in pluginCallBackId.
     */
    public interface OnFragmentInteractionListener {
        void onCapPluginCallResolve(String pluginCallbackId, JSObject data);

        void onCapPluginCallReject(String pluginCallbackId, String errorMessage);
    }

    /**
     * Click on MapView: selects or deselects the touched marker.
     */
    @Override
    public boolean onMapClick(@NonNull LatLng position) {
        // Returns false when a tap selects nothing, so the map can pass the click on; returns true
        // once a marker is handled or the map is missing.
        NavigationMapboxMap navigationMapboxMap = this.navigationView.retrieveNavigationMapboxMap();
        if (navigationMapboxMap != null) {
            MapboxMap mapboxMap = navigationMapboxMap.retrieveMap();
            Style style = mapboxMap.getStyle();
            if (style != null) {
                // Convert LatLng coordinates to screen pixel and only query the rendered features.
                final PointF pixel = mapboxMap.getProjection().toScreenLocation(position);
                // The query covers only the layers of markers this fragment added, so route and
                // base-map features never count as hits.
                List<Feature> features = mapboxMap.queryRenderedFeatures(pixel, this.layersId.toArray(new String[this.layersId.size()]));


                // A tap on empty map shrinks the selected marker and clears featureSelected,
                // because resetFocus is true.
                if (features.isEmpty()) {
                    // lose focus
                    if (this.markerSelected) {
                        this.deselectMarker(symbolLayerSelected, this.featureSelected, true);
                    }
                    return false;
                }

                // When several markers overlap the tapped pixel, the last one in the result list
                // is used.
                Feature feature = features.get(features.size() - 1);

                // A feature whose MARKER_INTERACTIVE is missing or false ends handling without
                // touching the current selection.
                if (feature.getBooleanProperty("MARKER_INTERACTIVE") == null || !feature.getBooleanProperty("MARKER_INTERACTIVE")) {
                    return false;
                }

                // The marker id doubles as the layer id, so this finds the symbol layer drawn for
                // the tapped feature.
                SymbolLayer symbolLayer = (SymbolLayer) style.getLayer(feature.getStringProperty("MARKER_ID"));

                // lose focus
                if (this.markerSelected) {
                    // resetFocus is false here so featureSelected still holds the previous id for
                    // the repeat-tap check below.
                    this.deselectMarker(this.symbolLayerSelected, this.featureSelected, false);
                }

                // double touch on marker, lost focus
                if (this.featureSelected != null && this.featureSelected.equals(feature.getStringProperty("MARKER_ID"))) {
                    // Second tap on the same marker: it was just shrunk above, so clearing the id
                    // leaves nothing selected. Example: tap A selects A; tap A again deselects A,
                    // matches featureSelected and clears it; a third tap selects A again.
                    this.featureSelected = null;
                    return false;
                }

                // Always true at this point, since an empty result returned earlier.
                if (features.size() > 0) {
                    this.featureSelected = feature.getStringProperty("MARKER_ID");
                    this.selectMarker(symbolLayer, feature.getStringProperty("MARKER_ID"), true);

                    // Animate camera to the Marker.
                    LatLng featureLatLng = this.convertToLatLng(feature);
                    if (featureLatLng != null) {
                        // Centers the camera on the marker while keeping the current zoom.
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(featureLatLng);
                        mapboxMap.easeCamera(cameraUpdate);
                    }
                }
            }
        }
        return true;
    }

    private LatLng convertToLatLng(Feature feature) {
        // Marker features are built from Points in addMarkers, so the cast holds for them. A null
        // geometry returns null and the camera stays put; the values go from GeoJSON's
        // longitude-latitude order into LatLng's latitude-longitude order.
        Point point = (Point) feature.geometry();
        if (point != null) {
            return new LatLng(point.latitude(), point.longitude());
        }
        return null;
    }

    @Override
    public void onProgressChange(Location location, RouteProgress routeProgress) {
        // Updates are dropped until the flag is set by onNavigationRunning or onResume, and again
        // after onStop or onDestroyView clears it.
        if (!DataHolder.isNavigationRunning) return;

        if (routeProgress != null) {
            JSObject routeInfo = new JSObject();
            JSObject routeProgresInfos = new JSObject();
            // Night mode is re-read from the configuration on every update, so a switch made by
            // the auto-time default night mode reaches the plugin through the next progress tick.
            int nightModeFlags = getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_YES;

            routeProgresInfos.put("durationRemaining", routeProgress.durationRemaining());
            routeProgresInfos.put("distanceRemaining", routeProgress.distanceRemaining());
            routeProgresInfos.put("routeDistance", routeProgress.directionsRoute().distance());

            routeInfo.put("routeProgressInfos", routeProgresInfos);

            JSObject resultObject = new JSObject();
            resultObject.put("isNightStyle", nightModeFlags == Configuration.UI_MODE_NIGHT_YES);

            mapboxPlugin.notifyMapboxPlugin("nightModeUpdate", resultObject);
            // Each progress tick sends two events, nightModeUpdate first and then
            // routeProgressEvent, with remaining duration, remaining distance and total route
            // distance.
            mapboxPlugin.notifyMapboxPlugin("routeProgressEvent", routeInfo);

            Log.d("routeProgressEvent", routeProgresInfos.toString());
            Log.d("nightModeUpdate", " is Mode nuit : " + resultObject.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plugin instance comes from the Capacitor bridge held in DataHolder; if no plugin is
        // registered under that name, mapboxPlugin stays null.
        PluginHandle pluginHandle = DataHolder.bridge.getPlugin("MapboxPlugin");

        if (pluginHandle != null) {
            this.mapboxPlugin = (MapboxPlugin) pluginHandle.getInstance();
        }

        if (getArguments() != null) {
            // The config and callback id stored by newInstance are read here, and telemetry is
            // turned off only when arguments are present.
            navigationConfig = (NavigationConfig) getArguments().getSerializable(ARG_NAVIGATION_CONFIG);
            pluginCallBackId = getArguments().getString(ARG_MAPBOX_PLUGIN_CALL);
            MapboxUtils.disableTelemetry();
        } else {
            Log.i(TAG, "No arguments");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain navigation_view_fragment and globalView, which
        // onViewCreated looks up.
        return inflater.inflate(R.layout.navigation_view_fragment_layout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // NavigationView wraps a map view that needs every lifecycle call mirrored, so each
        // callback below forwards to it; destroying the view also clears the running flag.
        navigationView.onDestroy();
        DataHolder.isNavigationRunning = false;
        Log.d("onDestroy", "view destroyed");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        navigationView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        navigationView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the flag here resumes progress events after onStop cleared it, without waiting
        // for onNavigationRunning.
        navigationView.onResume();
        DataHolder.isNavigationRunning = true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The view writes its state into the same bundle before super runs; onViewStateRestored
        // hands it back.
        navigationView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        navigationView.onStart();

    }


    @Override
    public void onStop() {
        super.onStop();
        navigationView.onStop();
        // Clearing the flag stops progress events while the fragment is not visible.
        DataHolder.isNavigationRunning = false;

        Log.d("onStop", "view destroyed");

    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        navigationView = view.findViewById(R.id.navigation_view_fragment);
        // onCreate must reach the view before initialize. initialize(this) registers this fragment
        // for onNavigationReady, which starts the route fetch.
        navigationView.onCreate(savedInstanceState);
        navigationView.initialize(this);

        // Navigation UI custom

        navigationView.findViewById(R.id.feedbackFab).setVisibility(View.GONE);
        // INVISIBLE keeps the summary sheet's layout space, whereas the feedback button is removed
        // from layout with GONE.
        navigationView.findViewById(R.id.summaryBottomSheet).setVisibility(View.INVISIBLE);
        RecenterButton recenterButton = (RecenterButton) navigationView.retrieveRecenterButton();
        ViewGroup.MarginLayoutParams layoutParamsRecenter = (ViewGroup.MarginLayoutParams) recenterButton.getLayoutParams();
        // Side margins are 25 raw pixels, and the bottom margin is 112 dp converted to pixels for
        // the current screen density.
        layoutParamsRecenter.setMargins(25, 0, 25, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 112.0F, getResources().getDisplayMetrics()));
        recenterButton.setLayoutParams(layoutParamsRecenter);


        WayNameView wayNameView = navigationView.findViewById(R.id.wayNameView);
        ViewGroup.MarginLayoutParams layoutParamsWayName = (ViewGroup.MarginLayoutParams) wayNameView.getLayoutParams();
        // The way-name label gets a 102 dp bottom margin, 10 dp less than the recenter button's.
        layoutParamsWayName.setMargins(25, 0, 25, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 102.0F, getResources().getDisplayMetrics()));
        wayNameView.setLayoutParams(layoutParamsWayName);

        // The root view must be focusable and focused for the key listener below to receive the
        // back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        view.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // consume the back key while navigation is not running
                return !DataHolder.isNavigationRunning;
            }
            return false;
        });


        // Sets the process-wide default to switch night mode by time of day; the isNightStyle
        // values reported to the plugin read the resulting uiMode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_TIME);

        globalViewFab = view.findViewById(R.id.globalView);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) globalViewFab.getLayoutParams();
        // Raises the global-view button by the same 112 dp as the recenter button.
        mlp.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 112.0F, getResources().getDisplayMetrics());
        globalViewFab.setLayoutParams(mlp);

        // Switches to a whole-route view: hides the way name, fits the route inside the padded
        // area, shows recenter and hides this button. Nothing happens while the map is not yet
        // available.
        globalViewFab.setOnClickListener(fabView -> {
            navigationView.updateWayNameVisibility(false);
            NavigationMapboxMap navigationMapboxMap = navigationView.retrieveNavigationMapboxMap();
            if (navigationMapboxMap != null) {
                navigationMapboxMap.showRouteOverview(new int[]{
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAPBOX_PADDING_LEFT, getResources().getDisplayMetrics()),
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAPBOX_PADDING_TOP, getResources().getDisplayMetrics()),
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAPBOX_PADDING_RIGHT, getResources().getDisplayMetrics()),
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAPBOX_PADDING_BOTTOM, getResources().getDisplayMetrics())
                });
                navigationView.showRecenterBtn();
                globalViewFab.hide();
            }
        });

        // Runs on every layout pass. Whenever the recenter button becomes INVISIBLE, the
        // global-view button shows again, so the two buttons swap places.
        recenterButton.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (recenterButton.getVisibility() == View.INVISIBLE) {
                globalViewFab.show();
            }
        });
        // Read here rather than in onCreate so the activity is certainly attached.
        icon_size = MapboxUtils.getIconSize(getActivity());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The view state is restored only when a saved bundle exists, so a first creation skips
        // it.
        if (savedInstanceState != null) {
            navigationView.onRestoreInstanceState(savedInstanceState);
        }
    }


    /**
     * A null route logs and returns. The custom notification is attached only while an activity
     * exists; otherwise the view keeps its own navigation options. The simulate flag comes from
     * the config, and this fragment receives navigation, progress and route callbacks.
     */
    private void startNavigation(DirectionsRoute directionsRoute) {

        if (directionsRoute == null) {
            timber.log.Timber.v("Navigation : Mapbox DirectionsRoute is null");
            return;
        }
        MapboxNavigationOptions options = null;
        if (this.getActivity() != null) {
            CustomNavigationNotification customNavigationNotification = new CustomNavigationNotification(getActivity());
            options =
                    MapboxNavigationOptions.builder()
                            .navigationNotification(customNavigationNotification)
                            .build();
        }


        // Start navigation

        NavigationViewOptions.Builder navigationViewOptionsBuilder = NavigationViewOptions.builder()
                .directionsRoute(directionsRoute)
                .shouldSimulateRoute(navigationConfig.getSimulating())
                .navigationListener(this)
                .progressChangeListener(this)
                .routeListener(this);


        if (options != null) {
            navigationViewOptionsBuilder.navigationOptions(options);
        }

        NavigationViewOptions navigationViewOptions = navigationViewOptionsBuilder.build();
        // Get navigation mapBox
        NavigationMapboxMap navigationMapboxMap = navigationView.retrieveNavigationMapboxMap();
        if (navigationMapboxMap != null) {
            // This runs every time a route starts, including after a reroute, so the click
            // listener is removed before it is added again. Zoom is limited to 0 through 23.
            navigationMapboxMap.retrieveMap().removeOnMapClickListener(this);
            navigationMapboxMap.retrieveMap().addOnMapClickListener(this);
            navigationMapboxMap.retrieveMap().setMinZoomPreference(MAPBOX_MIN_ZOOM);
            navigationMapboxMap.retrieveMap().setMaxZoomPreference(MAPBOX_MAX_ZOOM);
        }
        // Hands over the route; NavigationView later calls onNavigationRunning, which resolves the
        // pending plugin call.
        navigationView.startNavigation(navigationViewOptions);
    }


    /**
     * Works only while attached with a host listener; otherwise it does nothing and resolves
     * nothing. Features are built once the style is loaded. A null or empty id in any marker
     * rejects the whole batch and adds none; for example, with three markers and one empty id the
     * call is rejected with that marker serialized as JSON.
     */
    public void addMarkers(ArrayList<MarkerMapBox> markers) {
        final ArrayList<MarkerMapBox> badFormattedMarkers = new ArrayList<>();
        if (this.getActivity() != null && this.isAdded() && this.mListener != null) {
            List<Feature> symbolsToBeAddedAfterGlideLoading = new ArrayList<>();

            NavigationMapboxMap navigationMapboxMap = this.navigationView.retrieveNavigationMapboxMap();
            if (navigationMapboxMap == null) return;

            navigationMapboxMap.retrieveMap().getStyle(style -> {
                for (MarkerMapBox currentMarker : markers) {
                    // Check if the marker key is well formatted ...
                    if (currentMarker.getMarkerId() != null && !currentMarker.getMarkerId().isEmpty()) {
                        // GeoJSON points take longitude first, then latitude.
                        Feature feature = Feature.fromGeometry(Point.fromLngLat(currentMarker.getCoordinates().getLng(), currentMarker.getCoordinates().getLat()));
                        feature.addStringProperty("MARKER_ID", currentMarker.getMarkerId());
                        feature.addStringProperty("MARKER_ICON_URL", currentMarker.getImageUrl());
                        feature.addStringProperty("MARKER_TITLE", currentMarker.getTitle());
                        feature.addStringProperty("MARKER_SUBTITLE", currentMarker.getSubtitle());
                        // Stored as feature properties so onMapClick can read interactivity and id
                        // straight from the rendered feature.
                        feature.addBooleanProperty("MARKER_INTERACTIVE", currentMarker.getInteractive());
                        feature.addBooleanProperty("MARKER_SELECTED", currentMarker.getSelected());
                        symbolsToBeAddedAfterGlideLoading.add(feature);
                    } else {
                        badFormattedMarkers.add(currentMarker);
                    }
                }

                // Reject the call with the badly formatted markers
                if (!badFormattedMarkers.isEmpty()) {
                    Gson gson = new Gson();
                    String jsonBadFormattedMarkers = gson.toJson(badFormattedMarkers);
                    this.mListener.onCapPluginCallReject(this.pluginCallBackId, "Unable to add markers, Please check those bad marker json objects: " + jsonBadFormattedMarkers);
                } else {
                    this.addStaticMarker(style, symbolsToBeAddedAfterGlideLoading);
                }
            });
        }
    }

    /**
     * Registers the bundled images first, then adds one source and one layer per feature, both
     * named by the marker id. Ids already in layersId are skipped. The id is recorded before any
     * remote image loads, so later adds skip it and updateMarker accepts it even before its layer
     * exists. The call is resolved as soon as the loop ends, before Glide finishes.
     */
    private synchronized void addStaticMarker(Style style, List<Feature> symbolsToBeAddedAfterGlideLoading) {
        MapboxUtils.addStaticImages(getActivity(), style);

        for (int i = 0; i < symbolsToBeAddedAfterGlideLoading.size(); i++) {
            final Feature feature = symbolsToBeAddedAfterGlideLoading.get(i);
            String markerId = feature.getStringProperty("MARKER_ID");
            String imageUrl = feature.getStringProperty("MARKER_ICON_URL");

            // Marker already added: updates must be done in updateMarker() method
            if (this.layersId.contains(markerId)) {
                continue;
            }


            this.layersId.add(markerId);

            // Remote or file URLs go through Glide as a bitmap; the image, source and layer are
            // added only when the bitmap is ready, and a failed load adds nothing.
            if (imageUrl.startsWith("http") || imageUrl.startsWith("https") || imageUrl.startsWith("file://")) {
                RequestBuilder<Bitmap> glideRequest = Glide.with(getActivity()).asBitmap();
                glideRequest.load(imageUrl);
                glideRequest.override(icon_size, icon_size)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // The bitmap is stored under the marker id, which is the name the
                            // layer's iconImage refers to.
                            MapboxUtils.addImage(style, markerId, resource);

                            // Generate Source feature
                            FeatureCollection features = FeatureCollection.fromFeature(feature);
                            GeoJsonSource geoJsonSource = new GeoJsonSource(markerId, features);
                            style.addSource(geoJsonSource);

                            // Create layer
                            SymbolLayer symbolLayer = new SymbolLayer(markerId, markerId);
                            symbolLayer.withProperties(
                                    PropertyFactory.iconImage(markerId),
                                    PropertyFactory.iconSize(MapboxUtils.MARKER_SIZE_DEFAULT),
                                    PropertyFactory.iconAllowOverlap(true));
                            style.addLayer(symbolLayer);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
            } else {
                // Any other string is used as an image name: the layer reads MARKER_ICON_URL from
                // the feature, so the string must match an image already in the style.
                style.addSource(new GeoJsonSource(markerId, FeatureCollection.fromFeature(feature)));
                SymbolLayer symbolLayer = new SymbolLayer(markerId, markerId).withProperties(PropertyFactory.iconImage(Expression.get("MARKER_ICON_URL")),
                        PropertyFactory.iconAllowOverlap(true));

                // particular configuration for icons given by String in the MarkerType enum
                if (!imageUrl.equalsIgnoreCase(MarkerType.ORIGIN.toString()) && !imageUrl.equalsIgnoreCase(MarkerType.DESTINATION.toString())) {
                    symbolLayer.withProperties(PropertyFactory.iconSize(MapboxUtils.MARKER_SIZE_DEFAULT));
                }

                style.addLayer(symbolLayer);
            }
        }
        JSObject jsonReturn = new JSObject();
        jsonReturn.put("added", true);
        // The pending call is resolved with added true even when every feature was skipped as a
        // duplicate.
        mListener.onCapPluginCallResolve(this.pluginCallBackId, jsonReturn);
    }

    /**
     * Stores the config and callback id as arguments so they come back in onCreate if the system
     * recreates the fragment.
     */
    public static NavigationFragment newInstance(NavigationConfig navigationConfig, String callbackId) {
        NavigationFragment fragment = new NavigationFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_NAVIGATION_CONFIG, navigationConfig);
        args.putSerializable(ARG_MAPBOX_PLUGIN_CALL, callbackId);
        fragment.setArguments(args);
        return fragment;
    }

    public String getPluginCallBackId() {
        return pluginCallBackId;
    }

    public void setPluginCallBackId(String pluginCallBackId) {
        this.pluginCallBackId = pluginCallBackId;
    }

    /**
     * Removes the image, layer and source of every tracked marker, with each source removed after
     * the layer that draws from it. The id list is cleared whenever the map exists, even when the
     * style is not loaded, and the pending call is resolved with removed true or false.
     */
    public void deleteAllNavMarkers() {
        JSObject jsonReturn = new JSObject();
        NavigationMapboxMap navigationMapboxMap = this.navigationView.retrieveNavigationMapboxMap();
        if (navigationMapboxMap != null) {
            Style style = navigationMapboxMap.retrieveMap().getStyle();
            if (style != null) {
                for (String layerId : this.layersId) {
                    style.removeImage(layerId);
                    style.removeLayer(layerId);
                    style.removeSource(layerId);
                }
                jsonReturn.put("removed", true);
            } else {
                jsonReturn.put("removed", false);
            }

            this.layersId.clear();
            this.layersId = new ArrayList<>();
        } else {
            jsonReturn.put("removed", false);
        }
        mListener.onCapPluginCallResolve(this.pluginCallBackId, jsonReturn);
    }

    /**
     * An id not in layersId resolves with added false at once. Otherwise the work runs when the
     * style is ready: null fields keep their old values, booleans are replaced only when they
     * differ, and new coordinates rebuild the feature and apply the requested selection. A remote
     * image is then reloaded, or a named icon is switched back to the property lookup. Any
     * NullPointerException inside resolves with added false.
     */
    public synchronized void updateMarker(MarkerMapBox marker) {
        final String markerId = marker.getMarkerId();
        String imageUrl = marker.getImageUrl();
        String title = marker.getTitle();
        String subtitle = marker.getSubtitle();
        boolean selected = marker.getSelected();
        boolean interactive = marker.getInteractive();


        // IF marker Id is not found in markers list => can't update marker.
        if (!layersId.contains(markerId)) {
            JSObject jsonReturn = new JSObject();
            jsonReturn.put("added", false);
            mListener.onCapPluginCallResolve(this.pluginCallBackId, jsonReturn);
            return;
        }


        NavigationMapboxMap navigationMapboxMap = this.navigationView.retrieveNavigationMapboxMap();
        if (navigationMapboxMap == null) {
            return;
        }

        navigationMapboxMap.retrieveMap().getStyle(style -> {
            JSObject jsonReturn = new JSObject();

            try {
                // Retrieve source object using marker id
                GeoJsonSource geoJsonSource = style.getSourceAs(markerId);

                if (geoJsonSource != null) {
                    // Each marker's source holds a single feature, so the first match by MARKER_ID
                    // is the one to edit.
                    List<Feature> features = geoJsonSource.querySourceFeatures(Expression.eq(Expression.get("MARKER_ID"), markerId));

                    if (!features.isEmpty() && features.get(0) != null) {
                        Feature feature = features.get(0);

                        // Update properties
                        if (imageUrl != null) {
                            feature.removeProperty("MARKER_ICON_URL");
                            feature.addStringProperty("MARKER_ICON_URL", imageUrl);
                        }

                        if (title != null) {
                            feature.removeProperty("MARKER_TITLE");
                            feature.addStringProperty("MARKER_TITLE", title);
                        }

                        if (subtitle != null) {
                            feature.removeProperty("MARKER_SUBTITLE");
                            feature.addStringProperty("MARKER_SUBTITLE", subtitle);
                        }

                        // XOR is true only when the requested value differs from the stored one,
                        // so an unchanged flag is left as it is.
                        if (interactive ^ feature.getBooleanProperty("MARKER_INTERACTIVE")) {
                            feature.removeProperty("MARKER_INTERACTIVE");
                            feature.addBooleanProperty("MARKER_INTERACTIVE", interactive);
                        }

                        if (selected ^ feature.getBooleanProperty("MARKER_SELECTED")) {
                            feature.removeProperty("MARKER_SELECTED");
                            feature.addBooleanProperty("MARKER_SELECTED", selected);
                        }

                        // Update position
                        if (marker.getCoordinates() != null) {
                            // Update the coordinates
                            feature = Feature.fromGeometry(Point.fromLngLat(marker.getCoordinates().getLng(), marker.getCoordinates().getLat()), feature.properties());

                            // Apply the selection state
                            this.selectOrDeselectMarker(marker, style);
                        }


                        // Replaces the source's contents with the single updated feature, which
                        // redraws the marker.
                        geoJsonSource.setGeoJson(feature);
                    }

                }

                // Update image source layer
                SymbolLayer symbolLayer = (SymbolLayer) style.getLayer(markerId);
                if (imageUrl != null && (imageUrl.startsWith("http") || imageUrl.startsWith("https") || imageUrl.startsWith("file://"))) {
                    RequestBuilder<Bitmap> glideRequest = Glide.with(getActivity()).asBitmap();
                    glideRequest.load(imageUrl);
                    glideRequest.override(icon_size, icon_size)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    // The old image is removed and the new one added under the
                                    // same id, and the layer is pointed at that id again so the
                                    // new bitmap shows.
                                    MapboxUtils.removeImage(style, markerId);
                                    MapboxUtils.addImage(style, markerId, resource);
                                    if (symbolLayer != null) {
                                        symbolLayer.setProperties(PropertyFactory.iconImage(markerId));
                                    }
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                }
                            });
                } else if (imageUrl != null) {
                    if (symbolLayer != null) {
                        // Points the layer back to the name in MARKER_ICON_URL, which the feature
                        // already holds after the update above.
                        symbolLayer.setProperties(PropertyFactory.iconImage(Expression.get("MARKER_ICON_URL")));
                    }
                }

                jsonReturn.put("added", true);
                // This resolve runs before any Glide load started above has finished.
                mListener.onCapPluginCallResolve(this.pluginCallBackId, jsonReturn);
            } catch (NullPointerException exception) {
                jsonReturn.put("added", false);
                mListener.onCapPluginCallResolve(this.pluginCallBackId, jsonReturn);
            }

        });
    }

    /* Select or deselect marker
     *
     *
     * */
    private boolean selectOrDeselectMarker(MarkerMapBox marker, Style style) {
        // Applies marker.getSelected() to the marker's layer with resetFocus true, and returns
        // false without changes when the style has no such layer.
        SymbolLayer symbolLayer = (SymbolLayer) style.getLayer(marker.getMarkerId());
        if (symbolLayer != null) {
            if (marker.getSelected()) {
                this.selectMarker(symbolLayer, marker.getMarkerId(), true);
            } else {
                this.deselectMarker(symbolLayer, marker.getMarkerId(), true);
            }
            return true;
        }
        return false;
    }

    private void selectMarker(SymbolLayer symbolLayer, String featureId, boolean resetFocus) {
        // Grows the icon from the default to the selected size over 300 ms, then records the layer
        // and, when resetFocus is true, the id as the current selection. A markerStateChange event
        // with selected true follows.
        this.markerAnimator = new ValueAnimator();
        this.markerAnimator.setObjectValues(MapboxUtils.MARKER_SIZE_DEFAULT, MapboxUtils.MARKER_SIZE_SELECTED);
        this.markerAnimator.setDuration(300);
        this.markerAnimator.addUpdateListener(animator -> {
            // The values are the float size constants boxed by setObjectValues, so the cast only
            // unboxes them.
            symbolLayer.setProperties(PropertyFactory.iconSize((float) animator.getAnimatedValue()));
        });

        this.markerAnimator.start();
        this.markerSelected = true;

        if (resetFocus) {
            this.featureSelected = featureId;
        }
        this.symbolLayerSelected = symbolLayer;

        // Return info to JS by notifying plugin listeners
        JSObject eventJSObject = new JSObject();
        eventJSObject.put("markerId", featureId);
        eventJSObject.put("selected", true);
        mapboxPlugin.notifyMapboxPlugin("markerStateChange", eventJSObject);
    }

    private void deselectMarker(SymbolLayer symbolLayer, String featureId, boolean resetFocus) {
        // Reuses the animator that selectMarker creates, or makes one if no marker was selected
        // yet.
        if (this.markerAnimator == null) {
            // Shrinks the icon from the selected to the default size over 300 ms and marks nothing
            // as selected. The id is cleared only when resetFocus is true, which lets onMapClick
            // still compare it on the next line. A markerStateChange event with selected false
            // follows.
            this.markerAnimator = new ValueAnimator();
        }
        this.markerAnimator.setObjectValues(MapboxUtils.MARKER_SIZE_SELECTED, MapboxUtils.MARKER_SIZE_DEFAULT);
        this.markerAnimator.setDuration(300);
        this.markerAnimator.addUpdateListener(animator -> {
            symbolLayer.setProperties(PropertyFactory.iconSize((float) animator.getAnimatedValue()));
        });
        this.markerAnimator.start();
        this.markerSelected = false;

        if (resetFocus) {
            this.featureSelected = null;
        }

        // Return info to JS by notifying plugin listeners
        JSObject eventJSObject = new JSObject();
        eventJSObject.put("markerId", featureId);
        eventJSObject.put("selected", false);
        mapboxPlugin.notifyMapboxPlugin("markerStateChange", eventJSObject);
    }

    /**
     * Stops the session and detaches this fragment as a progress listener so onProgressChange
     * receives no further updates. It does nothing when the view was never created, and any
     * exception is logged and swallowed.
     */
    public void stopNavigation() {
        Log.d("stopNavigation", "view destroyed");

        // arrêter la navigation
        try {
            if (navigationView != null) {
                navigationView.stopNavigation();
                MapboxNavigation navigation = navigationView.retrieveMapboxNavigation();
                if (navigation != null) {
                    navigation.removeProgressChangeListener(this);
                }
            }
        } catch (Exception e) {
            timber.log.Timber.d(e.getMessage());
        }
    }

}
