/*
 * Connects JavaScript calls from a Capacitor webview to a native Mapbox navigation fragment.
 * initPlugin stores the access token and the resource names of two containers, then moves the
 * webview into an inflated layout. startNavigation parses a route and its options into fields on
 * this object and swaps a MapboxNavFragment into the navigation container. Later calls find that
 * fragment by the same container id and forward placemark actions to it, so initPlugin must run
 * first. setHTMLElements and mustDispatchTouchEvent split touches between HTML elements and the
 * navigation view. The static instance and the isNavigationRunning flag are the shared state
 * behind this.
 */
package com.gardavio.plugins.mapboxnav;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.Style;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@CapacitorPlugin
public class MapboxNav extends Plugin {

    /**
     * Set by the constructor to the most recently built plugin; the touch-routing methods read
     * their data through it rather than through this.
     */
    private static MapboxNav instance;

    public DirectionsRoute selectedRoute;
    public String mapboxAccessToken;

    /**
     * Becomes true once startNavigation has queued the fragment transaction; stopNavigation,
     * reroute and mustDispatchTouchEvent all branch on it.
     */
    public boolean isNavigationRunning;

    public boolean showSummaryBottomSheet = true;

    /**
     * This default only holds until the first startNavigation, which overwrites it with the call's
     * "simulate" value, or false when absent.
     */
    public boolean simulateMode = true;

    /**
     * Overwritten only when the options JSON holds a non-null "voice_instructions" or "language"
     * key, so earlier values survive a start that omits them.
     */
    public boolean voiceInstructions = true;

    public String voiceLanguage = "fr";

    // screen rects of html elements whose touches stay in the webview
    public List<RectF> htmlNodes;

    /**
     * Holds an AppCompatDelegate night-mode constant, normalised by
     * setNavigationOptionsFromPluginCall.
     */
    int currentNightMode;

    public MapboxMap navigationMapboxMap;

    /**
     * Resource entry names, not ids; every use turns them into ids at runtime with getIdentifier.
     */
    String navigationContainerId = null;
    String capacitorWebViewContainerId = null;

    /**
     * Parsed from the "style" and "options" JSON strings; null when the string is missing or
     * empty.
     */
    Map<String, Object> styleData = null;
    Map<String, Object> optionsData = null;

    public final String LOG_TAG = "MapboxNav";

    // for computing webview top offset from parent view
    public Integer statusBarHeight = null;

    // for layering the view
    CoordinatorLayout mainViewContainer;
    CoordinatorLayout capacitorContainer;
    CoordinatorLayout capacitorWebViewContainer;


    public MapboxNav(){
        // set the instance
        MapboxNav.instance = this;
    }

    public MapboxMap getMap(){
        return this.navigationMapboxMap;
    }

    /**
     * Filled lazily by retrieveNavigationContainer and kept after the first successful lookup.
     */
    public View navigationContainer = null;

    /**
     * Inflates the activity_main layout and moves the webview into the view named by
     * capacitorWebViewContainerId, then attaches that layout to the webview's old parent. It does
     * nothing when no container name was given.
     */
    private void setupViewLayers() {

        if(this.capacitorWebViewContainerId == null){
            return;
        }

        // get parent view (CoordinatorLayout)
        CoordinatorLayout parentView = (CoordinatorLayout) this.bridge.getWebView().getParent();

        // The cast requires the webview's current parent to be a CoordinatorLayout; any other
        // parent throws ClassCastException.
        this.capacitorContainer = parentView;

        // inflate main view file
        int viewId = this.getActivity().getResources().getIdentifier("activity_main", "layout", this.getContext().getPackageName());

        // get capacitor webview container id
        int capacitorContainerId = this.getActivity().getResources().getIdentifier(this.capacitorWebViewContainerId, "id", this.getContext().getPackageName());

        // Inflate main view
        this.mainViewContainer = (CoordinatorLayout) this.getActivity().getLayoutInflater().inflate(viewId, null);

        // The lookup runs on the detached inflated tree, so the named id must exist in
        // activity_main or the Runnable fails on a null container.
        this.capacitorWebViewContainer = this.mainViewContainer.findViewById(capacitorContainerId);

        // add components to inflated view
        this.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // The webview has to be removed from its old parent first, because Android throws
                // IllegalStateException when a view that already has a parent is added elsewhere.
                WebView webView = getBridge().getWebView();

                // remove webivew from parent view
                capacitorContainer.removeView(webView);

                // add webview to its inflated container
                capacitorWebViewContainer.addView(webView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );

                // add main view to body with webview
                capacitorContainer.addView(mainViewContainer, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );

                // A transparent background lets whatever the inflated layout draws behind the
                // webview show through.
                webView.setBackgroundColor(Color.TRANSPARENT);

            }

        });

    }

    public static MapboxNav getInstance() {
        return instance;
    }




    /**
     * Reports the flag as it stands; no fragment state is checked.
     */
    @PluginMethod
    public void isNavigationRunning(PluginCall call) {
        JSObject res = new JSObject();
        res.put("isNavigationRunning", this.isNavigationRunning);
        call.success(res);
    }

    /**
     * Resolves in every case, including when no fragment is found in the container. The flag is
     * left unchanged here.
     */
    @PluginMethod
    public void stopNavigation(final PluginCall call) {
        if(!this.isNavigationRunning){
            call.success();
            return;
        }

        MapboxNavFragment navFragment = getMapboxNavFragment();

        if(navFragment != null){
            navFragment.stopNavigation();
        }

        call.success();
    }

    /**
     * Settles the call before setupViewLayers runs, and setupViewLayers runs whether or not the
     * token was present.
     */
    @PluginMethod
    public void initPlugin(final PluginCall call) {

        // get access token
        this.mapboxAccessToken = call.getString("accessToken", null);
        this.navigationContainerId = call.getString("navigationContainerId", null);
        this.capacitorWebViewContainerId = call.getString("capacitorWebViewContainerId", null);

        if(this.mapboxAccessToken == null){
            call.reject("You must provide Mapbox access token");
        }else {
            call.resolve();
        }

        setupViewLayers();
    }



    /**
     * Blocks while it downloads. With Picasso, get() does the same and throws
     * IllegalStateException on the main thread. Any IOException gives null instead of an
     * exception.
     */
    private Bitmap getBitmapFromURL(String src, boolean usePicasso) {
        try {

            if(!usePicasso) {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                return myBitmap;
            }else {
                return Picasso.get().load(src).get();
            }

        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Downloads the image on the calling thread, then registers it on the map style on the UI
     * thread. The call resolves only after the style has loaded.
     */
    @PluginMethod
    public void addAndLoadImage(final PluginCall call) {

        try {

            Bitmap bitmap = getBitmapFromURL(call.getString("url"), true);

            if(bitmap == null){
                call.reject("cannot add image : bitmap is null");
                return;
            }

            // Rejects until navigationMapboxMap has been assigned.
            if(this.navigationMapboxMap == null){
                call.reject("cannot add image : navigation map is null");
                return;
            }


            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navigationMapboxMap.getStyle(new Style.OnStyleLoaded() {
                        @Override
                        public void onStyleLoaded(Style style) {
                            // false is the sdf flag, so the bitmap is added as an ordinary colour
                            // image rather than a signed-distance-field icon.
                            style.addImage(call.getString("imageName"), bitmap, false);

                            call.resolve();
                        }
                    });
                }
            });

        }catch (Exception e){
            e.printStackTrace();
            call.error(e.getMessage());
        }

    }

    /**
     * Parses the GeoJSON on the calling thread, then hands it to the fragment on the UI thread. A
     * featureType other than "LineString" or "Point" still resolves, and nothing is drawn.
     */
    @PluginMethod
    public void addPlacemarks(final PluginCall call) {

        try {

            final String featureType = call.getString("featureType");
            // A malformed collection throws here and ends in call.error. Exceptions thrown later
            // inside the Runnable are outside this try.
            final FeatureCollection featureCollection = FeatureCollection.fromJson(call.getString("featureCollection"));

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    MapboxNavFragment navFragment = getMapboxNavFragment();

                    if(navFragment == null){
                        call.reject("cannot get fragment");
                        return;
                    }

                    if(featureType.equals("LineString")) {
                        navFragment.addLines(featureCollection, false);
                    }else if(featureType.equals("Point")){
                        navFragment.addSymbols(featureCollection, false);
                    }

                    call.success();
                }
            });

        }catch (Exception e){
            e.printStackTrace();
            call.error(e.getMessage());
        }

    }



    /**
     * Round-trips through Gson: the object becomes a JSON string, which JSObject parses back. Null
     * input, or a failure in either step, returns null, and a failure is also logged.
     */
    public JSObject createJsObject(Object responseObj) {

        if(responseObj == null){
            return null;
        }

        // serialize instance
        JSObject ret = null;
        try {
            Gson gson = new GsonBuilder().create();
            String json = gson.toJson(responseObj);
            ret = new JSObject(json);
        }catch (Exception e){
            Log.d("MapboxNAV", "createJsObject ERROR => " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    public void sendEventToJs(String eventName, JSObject obj){
        notifyListeners(eventName, obj);
    }

    /**
     * Reads nightMode, simulate, showSummaryBottomSheet, style and options from the call. For
     * example, a missing nightMode reads as 0 and becomes MODE_NIGHT_FOLLOW_SYSTEM, and so does an
     * unlisted value such as MODE_NIGHT_AUTO_BATTERY.
     */
    private void setNavigationOptionsFromPluginCall(final PluginCall call) {

        this.currentNightMode = call.getInt("nightMode", 0);

        if(this.currentNightMode == 0){
            this.currentNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }

        if(this.currentNightMode != AppCompatDelegate.MODE_NIGHT_AUTO_TIME &&
                this.currentNightMode != AppCompatDelegate.MODE_NIGHT_NO &&
                this.currentNightMode != AppCompatDelegate.MODE_NIGHT_YES
        ){
            this.currentNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }

        // Each start resets these two fields from the call's values or defaults, unlike the voice
        // fields below.
        this.simulateMode = call.getBoolean("simulate", false);
        this.showSummaryBottomSheet = call.getBoolean("showSummaryBottomSheet", true);

        String styleStr = call.getString("style");

        if(styleStr != null && styleStr.length() > 0) {
            Gson gson = new GsonBuilder().create();
            // With Map<String, Object>, Gson yields Boolean, String, Double, List or Map values.
            // The casts below therefore throw ClassCastException on a wrongly typed value, and
            // startNavigation turns that into a rejection.
            this.styleData = gson.fromJson(styleStr, new TypeToken<Map<String, Object>>() {
            }.getType());
        }else{
            this.styleData = null;
        }

        String optionsStr = call.getString("options");

        if(optionsStr != null && optionsStr.length() > 0) {
            Gson gson = new GsonBuilder().create();
            this.optionsData = gson.fromJson(optionsStr, new TypeToken<Map<String, Object>>() {
            }.getType());


            if(this.optionsData != null) {
                if (this.optionsData.get("voice_instructions") != null) {
                    this.voiceInstructions = (Boolean) this.optionsData.get("voice_instructions");
                }

                if (this.optionsData.get("language") != null) {
                    this.voiceLanguage = (String) this.optionsData.get("language");
                }
            }
        }else{
            this.optionsData = null;
        }

    }

    /**
     * The route is stored before the fragment is created. The fragment transaction is posted to
     * the UI thread, so it runs after this method returns.
     */
    private void startNavigation(final DirectionsRoute route) {

        this.selectedRoute = route;

        // set navigation fragment
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setNavigationFragment();
            }
        });

    }

    /**
     * Checks run in order: container id, then token, then a running navigation; the first failure
     * rejects.
     */
    @PluginMethod
    public void startNavigation(final PluginCall call) {

        if(this.navigationContainerId == null){
            call.reject("You must set navigationContainerId (on plugin initialization)");
            return;
        }

        if(this.mapboxAccessToken == null){
            call.reject("You must provide Mapbox access token");
            return;
        }

        if(isNavigationRunning){
            call.reject("Navigation already running");
            return;
        }

        try {

            // get route
            String routeStr = call.getString("route", null);

            if (routeStr == null) {
                throw new Exception("You must provide route");
            }

            // Malformed route JSON throws here, and the catch rejects with the exception message.
            DirectionsRoute route = DirectionsRoute.fromJson(routeStr);

            // Options are applied before the fragment transaction is queued, so they are already
            // in the fields when it runs.
            setNavigationOptionsFromPluginCall(call);

            startNavigation(route);

            // The flag is set and the call resolved before the queued transaction has created the
            // fragment.
            isNavigationRunning = true;
            call.resolve();

        }catch (Exception e){
            call.reject(e.getMessage());
        }

    }

    /**
     * Runs entirely on the UI thread. The new route replaces selectedRoute before the fragment's
     * reroute is called. A missing fragment throws NullPointerException, which the catch turns
     * into a rejection.
     */
    @PluginMethod
    public void reroute(final PluginCall call) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(!isNavigationRunning){
                    call.reject("Cannot reroute navigation not running");
                    return;
                }

                try {

                    // get route
                    String routeStr = call.getString("route", null);

                    if (routeStr == null) {
                        throw new Exception("You must provide route");
                    }

                    DirectionsRoute route = DirectionsRoute.fromJson(routeStr);

                    selectedRoute = route;
                    getMapboxNavFragment().reroute();
                    call.resolve();

                }catch (Exception e){
                    call.reject(e.getMessage());
                }

            }
        });

    }



    /**
     * Returns whatever fragment the FragmentManager holds in the navigation container, or null
     * when there is none. It needs navigationContainerId from initPlugin.
     */
    private MapboxNavFragment getMapboxNavFragment(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        int contId = getActivity().getResources().getIdentifier(this.navigationContainerId, "id", this.getContext().getPackageName());
        return (MapboxNavFragment) fm.findFragmentById(contId);
    }

    /**
     * Posted to the UI thread. Failures are logged, not thrown, and isNavigationRunning is not
     * touched.
     */
    public void removeNavigationFragment() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MapboxNavFragment navigationFragment = getMapboxNavFragment();
                    if (navigationFragment != null) {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(navigationFragment).commit();
                    }
                }catch (Exception e){
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Must run on the UI thread, which is why startNavigation posts it. replace drops any fragment
     * already in the container, and with no back stack, Back does not restore the previous one.
     */
    private void setNavigationFragment() {

        Fragment navigationFragment = MapboxNavFragment.newInstance();

        int contId = getActivity().getResources().getIdentifier(this.navigationContainerId, "id", this.getContext().getPackageName());

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .disallowAddToBackStack()
                .replace(contId, navigationFragment, "NAVIGATION_FRAGMENT").commit();

    }

    /**
     * Replaces htmlNodes with rectangles converted from CSS pixels to physical pixels using the
     * display density. For example, left 10, top 20, width 100, height 50 at density 3 gives
     * RectF(30, 60, 330, 210).
     */
    @PluginMethod
    public void setHTMLElements(PluginCall call) {

        // get rects
        String rectsJSON = call.getString("rects", null);

        Gson gson = new Gson();

        // Gson returns null for a null JSON string, so a missing "rects" parameter ends in the
        // rejection below.
        HtmlRect[] rectsObjects = gson.fromJson(rectsJSON,HtmlRect[].class);

        if (rectsObjects == null) {
            call.reject("$TAG - Invalid JSON parameter. JSON: $callDataString");
            return;
        }

        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);

        List<RectF> decodedRects = new ArrayList<>();

        for (HtmlRect item: rectsObjects) {
            decodedRects.add( new RectF(item.left * realMetrics.density,
                    item.top * realMetrics.density,
                    (item.left + item.width) * realMetrics.density,
                    (item.top + item.height) * realMetrics.density
            ));
        }

        this.htmlNodes = decodedRects;

        call.resolve();

    }

    /**
     * Tests the event's coordinates against the stored pixel rectangles. RectF.contains includes
     * the left and top edges but excludes the right and bottom ones. No stored list means no hit.
     */
    public boolean isAnyHtmlElementClicked(MotionEvent event){

        List<RectF> rects = getInstance().htmlNodes;

        if(rects == null){
            return false;
        }

        for (RectF rect: rects ) {
            if(rect.contains(event.getX(), event.getY())){
                return true;
            }
        }

        return false;

    }


    /**
     * Returns true when the event should stay with the caller. When navigation runs and the touch
     * misses every stored HTML rectangle, it sends a copy to the navigation container and returns
     * false. The copy is shifted up by the status bar height, so a touch at y=500 with a 63-pixel
     * bar is tested and forwarded at y=437.
     */
    public boolean mustDispatchTouchEvent(MotionEvent event) {

        MapboxNav instance = MapboxNav.getInstance();

        if(!instance.isNavigationRunning){
            return true;
        }

        retrieveStatusBarHeight();
        retrieveNavigationContainer();

        MotionEvent navigationEvent = MotionEvent.obtain(event);
        // retrieveStatusBarHeight just ran, so statusBarHeight is non-null before it is unboxed
        // here.
        navigationEvent.offsetLocation(0, -this.statusBarHeight);

        if(this.navigationContainer != null){
            if(!isAnyHtmlElementClicked(navigationEvent)){
                this.navigationContainer.dispatchTouchEvent(navigationEvent);
                return false;
            }
        }

        return true;

    }

    /**
     * Tries again on each touch while the view has not been found, and stops looking once it has.
     */
    private void retrieveNavigationContainer() {

        // get navigation container if not exists
        if(this.navigationContainer == null && this.navigationContainerId != null) {
            int navContainerID = getActivity().getResources().getIdentifier(this.navigationContainerId, "id", this.getContext().getPackageName());
            this.navigationContainer = getActivity().findViewById(navContainerID);
        }

    }

    /**
     * Measured once as the top of the window's visible display frame, then cached for every later
     * touch.
     */
    private void retrieveStatusBarHeight() {

        if(this.statusBarHeight != null){
            return;
        }

        Rect rectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        this.statusBarHeight = rectangle.top;

    }

    /**
     * A type other than "LineString" or "Point" resolves without change. The null collection with
     * true is how this class asks the fragment to clear that kind of placemark.
     */
    @PluginMethod
    public void deletePlacemarks(final PluginCall call) {

        String type = call.getString("type", null);

        if(type == null){
            call.reject("you must provide the type of placemarks you want to delete");
            return;
        }

        MapboxNavFragment navFragment = getMapboxNavFragment();

        if(navFragment == null){
            call.reject("cannot get fragment");
            return;
        }

        if(type.equals("LineString")) {
            navFragment.addLines(null, true);
        }else if(type.equals("Point")){
            navFragment.addSymbols(null, true);
        }

        call.resolve();

    }

    /**
     * Resolves only when a fragment is present in the navigation container.
     */
    @PluginMethod
    public void unselectPlacemarks(final PluginCall call) {

        MapboxNavFragment navFragment = getMapboxNavFragment();

        if(navFragment != null){
            navFragment.unselectPlacemarks(true);
            call.resolve();
        }else{
            call.reject("cannot get fragment");
        }

    }

    /**
     * Rejects a missing id before reaching the fragment. The fragment lookup comes first, so a
     * missing fragment is reported even when the id is absent too.
     */
    @PluginMethod
    public void selectPlacemark(final PluginCall call) {

        MapboxNavFragment navFragment = getMapboxNavFragment();

        if(navFragment != null){
            String id = call.getString("id", null);

            if(id == null){
                call.reject("invalid parameters");
            }else {
                navFragment.selectPlacemark(id,true);
                call.resolve();
            }
        }else{
            call.reject("cannot get fragment");
        }

    }

    /**
     * Same lookup and checks as selectPlacemark, forwarding to unselectPlacemark instead.
     */
    @PluginMethod
    public void unselectPlacemark(final PluginCall call) {

        MapboxNavFragment navFragment = getMapboxNavFragment();

        if(navFragment != null){
            String id = call.getString("id", null);

            if(id == null){
                call.reject("invalid parameters");
            }else {
                navFragment.unselectPlacemark(id,true);
                call.resolve();
            }
        }else{
            call.reject("cannot get fragment");
        }

    }




}
