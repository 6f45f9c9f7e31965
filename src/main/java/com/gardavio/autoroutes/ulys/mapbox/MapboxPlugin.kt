/*
 * Bridges JavaScript calls from a Capacitor WebView to native Mapbox map fragments and a
 * turn-by-turn navigation fragment. On load it moves the WebView into an inflated layout, makes it
 * transparent and starts the Mapbox SDK. getMap must come first: it registers a fragment in maps
 * under the caller's id, and validateMapId rejects later map calls whose id is not there. Most map
 * methods save the call with the bridge, store its callbackId on the fragment and post the
 * fragment work to the UI thread. Navigation methods read the shared
 * DataHolder.isNavigationRunning flag and find the navigation fragment through the
 * FragmentManager.
 */
package com.gardavio.autoroutes.ulys.mapbox

import android.graphics.Color
import android.graphics.RectF
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.getcapacitor.JSObject
import com.getcapacitor.NativePlugin
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.mapbox.mapboxsdk.Mapbox
import com.gardavio.autoroutes.ulys.DataHolder
import com.gardavio.autoroutes.ulys.R
import com.gardavio.autoroutes.ulys.mapbox.flatmap.MapboxMapFragment
import com.gardavio.autoroutes.ulys.mapbox.flatmap.model.CenterMapArgs
import com.gardavio.autoroutes.ulys.mapbox.flatmap.model.MapboxMapParams
import com.gardavio.autoroutes.ulys.mapbox.flatmap.model.Marker
import com.gardavio.autoroutes.ulys.mapbox.flatmap.model.Markers
import com.gardavio.autoroutes.ulys.mapbox.flatmap.model.Polyline
import com.gardavio.autoroutes.ulys.mapbox.navigation.NavigationFragment
import com.gardavio.autoroutes.ulys.mapbox.navigation.model.HtmlDom
import com.gardavio.autoroutes.ulys.mapbox.navigation.model.NavigationConfig
import com.gardavio.autoroutes.ulys.util.JsonUtil
import timber.log.Timber
import java.util.Collections
import java.util.SortedMap
import java.util.TreeMap

@NativePlugin
class MapboxPlugin : Plugin() {

    companion object {
        /**
         * Used as the prefix of log lines and of the messages sent back in rejected calls.
         */
        private val TAG = MapboxPlugin::class.java.simpleName
    }

    /**
     * Keyed by the id given to getMap and sorted by that id. A TreeMap with natural ordering
     * throws NullPointerException on a null key, so lookups by a request's mapId come after
     * validateMapId or validateGetMapParams has rejected a null or blank id. The plugin's thread
     * and the UI thread both use it, so every access goes through the synchronized view.
     */
    val maps: SortedMap<String?, MapboxMapFragment> = Collections.synchronizedSortedMap(TreeMap())
    /**
     * Set in load; the methods reach it through ?.let, so they do nothing with fragments if load
     * has not run.
     */
    private var fragmentManager: FragmentManager? = null
    /**
     * The WebView's original parent; the cast throws ClassCastException if that parent is not a
     * CoordinatorLayout.
     */
    private var capacitorContainer: CoordinatorLayout? = null
    /**
     * Child of mainViewContainer that takes the WebView in setupViewLayers.
     */
    private var myCapacitorWebViewContainer: CoordinatorLayout? = null
    /**
     * Inflated with a null root, so it has no layout params until setupViewLayers adds it with
     * MATCH_PARENT.
     */
    private var mainViewContainer: CoordinatorLayout? = null

    /**
     * The fields must be set before setupViewLayers is queued, because the queued runnable reads
     * them.
     */
    override fun load() {
        super.load()
        fragmentManager = activity.supportFragmentManager
        capacitorContainer = bridge.webView.parent as CoordinatorLayout
        val inflater = activity.layoutInflater
        mainViewContainer = inflater.inflate(R.layout.activity_main, null) as CoordinatorLayout
        // The !! cannot fail here because mainViewContainer was assigned on the line above.
        myCapacitorWebViewContainer =
                mainViewContainer!!.findViewById<CoordinatorLayout>(R.id.myCapWebViewContainer)
        // View hierarchy changes must happen on the UI thread, so this is posted and may run after
        // load returns.
        activity.runOnUiThread { setupViewLayers() }
        // Starts the Mapbox SDK with the activity and access token. It runs in load, before any
        // getMap call can create a map fragment.
        Mapbox.getInstance(activity, "YOUR_MAPBOX_ACCESS_TOKEN")
    }

    /**
     * Exposes the protected notifyListeners so other classes can send events to JavaScript
     * listeners of this plugin.
     */
    fun notifyMapboxPlugin(event: String?, args: JSObject?) {
        this.notifyListeners(event, args)
    }

    /**
     * A view can have only one parent, so the WebView leaves capacitorContainer before
     * myCapacitorWebViewContainer takes it. The inflated layout then fills the place the WebView
     * had.
     */
    private fun setupViewLayers() {
        val webView = bridge.webView
        capacitorContainer?.removeView(webView)
        myCapacitorWebViewContainer?.addView(
                webView,
                ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        )
        // Full-size so the inflated layout covers the whole area the WebView used to fill.
        capacitorContainer?.addView(
                mainViewContainer,
                ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        )
        // A transparent WebView lets the views under it in the inflated layout show through.
        webView.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Creates a Mapbox map fragment for the given parameters and shows it
     * in the map container.
     */
    @PluginMethod
    fun getMap(pluginCall: PluginCall) {
        Timber.w(TAG, "pluginCall: $pluginCall")
        // Keeps the call alive after this method returns so it can be answered later by its
        // callbackId.
        bridge.saveCall(pluginCall)
        // validateGetMapParams has already rejected the call when it returns null.
        val params = validateGetMapParams(pluginCall) ?: return
        val mapboxMapFragment =
                MapboxMapFragment.newInstance(params, pluginCall.callbackId)
        // Registered before the UI runnable runs, so a later validateMapId sees the id at once. A
        // repeated id overwrites the old entry.
        maps[params.id] = mapboxMapFragment
        activity.runOnUiThread {
            fragmentManager?.let {
                // Looked up again inside the runnable, so nothing is committed if destroyMap
                // removed the id in the meantime.
                maps[params.id]?.let { mapFragment ->
                    val transaction: FragmentTransaction = it.beginTransaction()
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    // replace removes any fragment already in mapboxMapViewContainer, so one map
                    // is shown there at a time, while maps can still hold older entries.
                    transaction.replace(R.id.mapboxMapViewContainer, mapFragment)
                    transaction.commit()
                }
            }
        }
    }

    @PluginMethod
    fun addMarker(pluginCall: PluginCall) {
        // Each map method saves its call like this so the fragment can finish it after its
        // asynchronous work.
        bridge.saveCall(pluginCall)
        if (!validateMapId(pluginCall)) return
        val json = pluginCall.data.toString()
        // A null parse result is treated as invalid JSON and the call is rejected.
        val params = JsonUtil.getJsonObject(json, Marker::class.java)
        if (params == null) {
            val msg = "$TAG - Invalid JSON parameter. JSON: $json"
            Timber.tag(TAG).d("Invalid JSON parameter. JSON: $json")
            pluginCall.reject(msg)
            return
        }
        // Uses the parsed mapId; if no fragment is found, the ?. calls skip and the saved call
        // gets no answer here.
        val fragment = maps[params.mapId]
        // The fragment keeps one callbackId, so a second call on the same map before the first
        // finishes replaces it.
        fragment?.pluginCallBackId = pluginCall.callbackId
        activity.runOnUiThread { fragment?.addMarker(params) }
    }

    @PluginMethod
    fun deleteAllMarkers(pluginCall: PluginCall) {
        bridge.saveCall(pluginCall)
        if (!validateMapId(pluginCall)) return
        // validateMapId has already ensured this id is present and not blank.
        val mapId = pluginCall.getString("mapId")
        val mapboxMapFragment = maps[mapId]
        if (mapboxMapFragment != null) {
            activity.runOnUiThread {
                mapboxMapFragment.pluginCallBackId = pluginCall.callbackId
                // Only gates on load having set fragmentManager; the manager itself is not used.
                fragmentManager?.let {
                    mapboxMapFragment.deleteAllMarkers()
                }
            }
        } else
            Timber.e(TAG, "no map correspondint to map id ", mapId)
    }

    @PluginMethod
    fun addMarkers(pluginCall: PluginCall) {
        // Same order as addMarker, except the JSON is a Markers object whose list is passed on.
        bridge.saveCall(pluginCall)
        if (!validateMapId(pluginCall)) return
        val json = pluginCall.data.toString()
        val params: Markers? = JsonUtil.getJsonObject(json, Markers::class.java)
        if (params == null) {
            val msg = "$TAG - Invalid JSON parameter. JSON: $json"
            Timber.tag(TAG).d("Invalid JSON parameter. JSON: %s", json)
            pluginCall.reject(msg)
            return
        }
        val fragment = maps[params.mapId]
        fragment?.pluginCallBackId = pluginCall.callbackId
        activity.runOnUiThread { fragment?.addMarkers(params.markers) }
    }

    @PluginMethod
    fun updateMarker(pluginCall: PluginCall) {
        bridge.saveCall(pluginCall)
        if (!validateMapId(pluginCall)) return
        val json = pluginCall.data.toString()
        val params: Marker? = JsonUtil.getJsonObject(json, Marker::class.java)
        if (params == null) {
            val msg = "$TAG - Invalid JSON parameter. JSON: $json"
            Timber.tag(TAG).d("Invalid JSON parameter. JSON: $json")
            pluginCall.reject(msg)
            return
        }
        // Markers go to the navigation fragment when it is the last fragment in the manager's
        // list, else to the map with the given id.
        val fragmentManager = activity.supportFragmentManager
        val fragmentCount: Int = fragmentManager.fragments.size
        // For fragments [map, nav], size 2 gives index 1, the navigation fragment. For an empty
        // list, index 0 gives null from getOrNull, so the map path runs.
        val topFragment = fragmentManager.fragments.getOrNull(if (fragmentCount > 0) fragmentCount - 1 else fragmentCount)
        if (topFragment is NavigationFragment) {
            activity.runOnUiThread {
                topFragment.pluginCallBackId = pluginCall.callbackId
                // The Marker parameter object carries the marker itself in its marker field.
                topFragment.updateMarker(params.marker)
            }
        } else {
            val fragment = maps[params.mapId]
            fragment?.pluginCallBackId = pluginCall.callbackId
            activity.runOnUiThread { fragment?.updateMarker(params.marker) }
        }
    }

    /**
     * Unlike addMarker, the callbackId is stored only when the fragment exists.
     */
    @PluginMethod
    fun setMarkerState(pluginCall: PluginCall) {
        bridge.saveCall(pluginCall)
        if (!validateMapId(pluginCall)) return
        val json = pluginCall.data.toString()
        val params = JsonUtil.getJsonObject(json, Marker::class.java)
        if (params == null) {
            val msg = "$TAG - Invalid JSON parameter. JSON: $json"
            Timber.tag(TAG).d("Invalid JSON parameter. JSON: %s", json)
            pluginCall.reject(msg)
        } else {
            val mapboxMapFragment = maps[params.mapId]
            if (mapboxMapFragment != null) {
                mapboxMapFragment.pluginCallBackId = pluginCall.callbackId
                activity.runOnUiThread {
                    mapboxMapFragment.setMarkerState(params.marker)
                }
            }
        }
    }

    /**
     * No mapId is needed: the markers go only to the navigation fragment, found as the last
     * fragment in the manager.
     */
    @PluginMethod
    fun addNavMarkers(pluginCall: PluginCall) {
        bridge.saveCall(pluginCall)
        val json = pluginCall.data.toString()
        val params: Markers? = JsonUtil.getJsonObject(json, Markers::class.java)
        if (params == null) {
            val msg = "$TAG - Invalid JSON parameter. JSON: $json"
            Timber.tag(TAG).d("Invalid JSON parameter. JSON: %s", json)
            pluginCall.reject(msg)
            return
        }
        val fragmentManager = activity.supportFragmentManager
        val fragmentCount: Int = fragmentManager.fragments.size
        val topFragment = fragmentManager.fragments.getOrNull(if (fragmentCount > 0) fragmentCount - 1 else fragmentCount)
        if (topFragment is NavigationFragment) {
            activity.runOnUiThread {
                topFragment.pluginCallBackId = pluginCall.callbackId
                topFragment.addMarkers(params.markers)
            }
        } else
            pluginCall.reject("$TAG - Invalid state - no navigation fragment visible ")
    }

    /**
     * Same lookup as addNavMarkers; the navigation fragment clears its markers and answers the
     * saved call.
     */
    @PluginMethod
    fun deleteAllNavMarkers(pluginCall: PluginCall) {
        bridge.saveCall(pluginCall)
        val fragmentManager = activity.supportFragmentManager
        val fragmentCount: Int = fragmentManager.fragments.size
        val topFragment = fragmentManager.fragments.getOrNull(if (fragmentCount > 0) fragmentCount - 1 else fragmentCount)
        if (topFragment is NavigationFragment) {
            activity.runOnUiThread {
                topFragment.pluginCallBackId = pluginCall.callbackId
                topFragment.deleteAllNavMarkers()
            }
        } else
            pluginCall.reject("$TAG - Invalid state - no navigation fragment visible ")
    }

    /**
     * Same parse, lookup and callback order as addMarker, with a Polyline object.
     */
    @PluginMethod
    fun addPolyline(pluginCall: PluginCall) {
        bridge.saveCall(pluginCall)
        if (!validateMapId(pluginCall)) return
        val json = pluginCall.data.toString()
        val params = JsonUtil.getJsonObject(json, Polyline::class.java)
        if (params == null) {
            val msg = "$TAG - Invalid JSON parameter. JSON: $json"
            Timber.tag(TAG).d("Invalid JSON parameter. JSON: $json")
            pluginCall.reject(msg)
            return
        }

        val fragment = maps[params.mapId]
        fragment?.pluginCallBackId = pluginCall.callbackId

        activity.runOnUiThread { fragment?.addPolyline(params) }
    }

    /**
     * Set the position of the map (lat/lng/zoom)
     */
    @PluginMethod
    fun centerMap(pluginCall: PluginCall) {
        // Same parse, lookup and callback order as addMarker, with a CenterMapArgs object.
        bridge.saveCall(pluginCall)
        if (!validateMapId(pluginCall)) return
        val json = pluginCall.data.toString()
        val params = JsonUtil.getJsonObject(json, CenterMapArgs::class.java)
        if (params == null) {
            val msg = "$TAG - Invalid JSON parameter. JSON: $json"
            Timber.tag(TAG).d("Invalid JSON parameter. JSON: $json")
            pluginCall.reject(msg)
            return
        }
        val fragment = maps[params.mapId]
        fragment?.pluginCallBackId = pluginCall.callbackId
        activity.runOnUiThread { fragment?.centerMap(params) }
    }

    /**
     * Destroy a map and releases all its resources
     */
    @PluginMethod
    fun destroyMap(pluginCall: PluginCall) {
        Timber.w(TAG, "pluginCall: $pluginCall")
        // The call is not saved; it is resolved below before this method returns.
        if (!validateMapId(pluginCall)) return
        val mapId = pluginCall.getString("mapId")
        val fragment = maps[mapId]
        fragmentManager?.let {
            fragment?.let { fr ->
                val transaction = it.beginTransaction()
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                transaction.remove(fr)
                transaction.commit()
            }
        }
        // Removing the id makes every later call with it fail validateMapId. The entry is removed
        // even when fragmentManager is null.
        maps.remove(mapId)
        val ret = JSObject()
        ret.put("destroyed", true)
        ret.put("mapId", mapId)
        pluginCall.resolve(ret)
    }

    /**
     * In some case, map elements go to the background. You can use this method to bring
     * the map view to the front
     */
    @PluginMethod
    fun bringMapViewToFront(pluginCall: PluginCall) {
        // Resolves at once, before the posted bringToFront runs; a fragment whose view is not yet
        // created is skipped.
        Timber.v(TAG, "pluginCall: $pluginCall")
        if (!validateMapId(pluginCall)) return
        val mapId = pluginCall.getString("mapId")
        val fragment = maps[mapId]
        activity.runOnUiThread { fragment?.view?.bringToFront() }
        val ret = JSObject()
        ret.put("bringMap", true)
        ret.put("mapId", mapId)
        pluginCall.resolve(ret)
    }

    /**
     * Show the map that is not visible
     */
    @PluginMethod
    fun showMap(pluginCall: PluginCall) {
        Timber.v(TAG, "pluginCall: $pluginCall")
        if (!validateMapId(pluginCall)) return
        val mapId = pluginCall.getString("mapId")
        val fragment = maps[mapId]
        // showMap and hideMap only change visibility, so the fragment and its map stay in maps.
        activity.runOnUiThread { fragment?.view?.visibility = View.VISIBLE }
        val ret = JSObject()
        ret.put("showMap", true)
        ret.put("mapId", mapId)
        pluginCall.resolve(ret)
    }

    /**
     * Hide the map that is visible
     */
    @PluginMethod
    fun hideMap(pluginCall: PluginCall) {
        Timber.v(TAG, "pluginCall: $pluginCall")
        if (!validateMapId(pluginCall)) return
        val mapId = pluginCall.getString("mapId")
        val fragment = maps[mapId]
        // GONE also removes the view from layout, unlike INVISIBLE.
        activity.runOnUiThread { fragment?.view?.visibility = View.GONE }
        val ret = JSObject()
        ret.put("hideMap", true)
        ret.put("mapId", mapId)
        pluginCall.resolve(ret)
    }

    /**
     * Returns zoom level of the map
     */
    @PluginMethod
    fun getZoomLevel(pluginCall: PluginCall) {
        Timber.v(TAG, "pluginCall: $pluginCall")
        if (!validateMapId(pluginCall)) return
        val mapId = pluginCall.getString("mapId")
        val fragment = maps[mapId]
        // Zoom is read and the call resolved on the UI thread; zoomLevel is null if the fragment
        // is missing.
        activity.runOnUiThread {
            val zoom = fragment?.zoom
            val ret = JSObject()
            ret.put("zoomLevel", zoom)
            pluginCall.resolve(ret)
        }
    }

    /**
     * Returns the visible region of the map
     */
    @PluginMethod
    fun getVisibleCoordinateBounds(pluginCall: PluginCall) {
        bridge.saveCall(pluginCall)
        if (!validateMapId(pluginCall)) return
        val mapId = pluginCall.getString("mapId")
        val fragment = maps[mapId]
        fragment?.pluginCallBackId = pluginCall.callbackId
        // Bounds are read on the UI thread and resolved there, not through the fragment's saved
        // call.
        activity.runOnUiThread {
            val bounds = fragment?.visibleCoordinateBounds
            pluginCall.resolve(bounds)
        }
    }

    @PluginMethod
    fun isNavigationRunning(pluginCall: PluginCall) {
        val ret = JSObject()
        // Reads the shared flag, which is set outside this class.
        ret.put("isNavRunning", DataHolder.isNavigationRunning)
        pluginCall.resolve(ret)
    }

    @PluginMethod
    fun showNavigation(call: PluginCall) {
        bridge.saveCall(call)
        // Keeps a second navigation fragment from being added while the flag is set.
        if (DataHolder.isNavigationRunning) {
            Timber.e(TAG, "Navigation already running")
            call.reject("Navigation already running")
            return
        }
        val json = call.data.toString()
        val params = JsonUtil.getJsonObject(json, NavigationConfig::class.java)
        if (params == null) {
            Timber.d(TAG, "Invalid JSON parameter. JSON: $json")
            call.reject("$TAG - Invalid JSON parameter. JSON: $json")
            return
        }
        // The fragment gets this call's callbackId so it can answer the saved call later.
        val fragment = NavigationFragment.newInstance(params, call.callbackId)
        fragmentManager?.let {
            val transaction = it.beginTransaction()
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            // The transaction stays off the back stack; stopNavigation removes the fragment
            // explicitly.
            transaction.disallowAddToBackStack()
            transaction.add(R.id.navigationContainer, fragment, "NAVIGATION_FRAGMENT")
            transaction.commit()
        }
    }

    @PluginMethod
    fun stopNavigation(call: PluginCall) {
        // Decided by the DataHolder flag, not by whether a navigation fragment exists.
        if (!DataHolder.isNavigationRunning) {
            call.reject("Navigation isn't running")
            return
        }
        activity.runOnUiThread {
            fragmentManager?.let {
                // Found by container id, unlike the nav marker methods, which take the last
                // fragment in the list.
                val fragment = it.findFragmentById(R.id.navigationContainer)
                val navFragment: NavigationFragment? = fragment as? NavigationFragment
                navFragment?.let { navigationFragment ->
                    navigationFragment.stopNavigation()
                    val transaction: FragmentTransaction = it.beginTransaction()
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    transaction.remove(navigationFragment)
                    transaction.commit()
                }
                // Resolves stopped true even when no navigation fragment was found in the
                // container.
                val ret = JSObject()
                ret.put("stopped", true)
                call.resolve(ret)
            }
        }
    }

    /*
        HTML GESTURE DETECTION
    */
    @PluginMethod
    fun putHTMLElements(call: PluginCall) {
        // Receives the screen rectangles of HTML elements, in CSS pixels, and stores them in
        // screen pixels for gesture detection.
        val json = call.data.toString()
        val params = JsonUtil.getJsonObject(json, HtmlDom::class.java)
        if (params == null) {
            Timber.d(TAG, "Invalid JSON parameter. JSON: $json")
            call.reject("$TAG - Invalid JSON parameter. JSON: $json")
            return
        }
        if (params.nodes != null && params.nodes!!.size > 0) {
            val component = params.nodes?.get(0)
            if (component == null) {
                Timber.d(TAG, "Invalid data: $json")
                call.reject("$TAG - Invalid data: $json")
            } else {
                component.top
                component.width
                component.height
            }
        }
        // getRealMetrics gives the full display metrics, including system bars; density is the
        // CSS-to-screen pixel factor.
        val defaultDisplay = activity.windowManager.defaultDisplay
        val dm = DisplayMetrics()
        defaultDisplay.getRealMetrics(dm)
        val rectList = ArrayList<RectF>()
        // Convert the HTML element bounds from CSS pixels to screen pixels
        if (params.nodes != null) {
            for (node in params.nodes!!) {
                // With density 2.75 and a node at left 10, top 20, width 100, height 40, the rect
                // is (27.5, 55, 302.5, 165).
                val rect = RectF(
                    node.left * dm.density,
                    node.top * dm.density,
                    (node.left + node.width) * dm.density,
                    (node.top + node.height) * dm.density
                )
                rectList.add(rect)
            }
            // Replaces the stored list as a whole: an empty nodes list clears it, and null nodes
            // leave the previous list in place.
            DataHolder.htmlNodes = rectList
        }
        call.resolve()
    }

    /**
     * Returns the parsed parameters, or rejects the call and returns null; callers must stop on
     * null.
     */
    fun validateGetMapParams(call: PluginCall): MapboxMapParams? {
        val json = call.data.toString()
        val params: MapboxMapParams? = JsonUtil.getJsonObject(
                json,
                MapboxMapParams::class.java
        )
        if (params == null) {
            Timber.d(TAG, "Invalid JSON parameter. JSON: $json")
            call.reject("$TAG - Invalid JSON parameter. JSON: $json")
            return null
        }
        Timber.w(TAG, "JSON parameter: $json")
        val id = params.id
        val mapDivId = params.mapDivId
        // trim makes blank ids such as "  " count as missing, the same as null or "".
        if (id == null || id.trim().isEmpty() || mapDivId == null || mapDivId.trim().isEmpty()) {
            Timber.e(TAG, "The mapDivId and Id parameters are required")
            call.reject("$TAG - The mapDivId and Id parameters are required")
            return null
        }
        return params
    }

    /**
     * Returns true only when the data is valid JSON, mapId is non-blank and a map with that id
     * exists; every false result has already rejected the call.
     */
    fun validateMapId(call: PluginCall): Boolean {
        val json = call.data.toString()
        if (!JsonUtil.isJSONValid(json)) {
            Timber.d(TAG, "Invalid JSON parameter. JSON: $json")
            call.reject("$TAG - Invalid JSON parameter. JSON: $json")
            return false
        }

        // A null id is caught before containsKey, where a null key would make the TreeMap throw.
        val mapId = call.getString("mapId")
        if (mapId == null || mapId.trim().isEmpty()) {
            Timber.d(TAG, "The mapId parameters is required.")
            call.reject("$TAG - The mapId parameters is required.")
            return false
        }
        // Lets callers use maps[mapId] and expect a fragment, unless destroyMap removes it in
        // between.
        if (!maps.containsKey(mapId)) {
            Timber.d(TAG, "No map instance with mapId : $mapId")
            call.reject("No map instance with mapId : $mapId")
            return false
        }
        return true
    }
}
