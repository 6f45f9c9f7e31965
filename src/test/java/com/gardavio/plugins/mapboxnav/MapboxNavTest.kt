/*
 * Tests the MapboxNav plugin through the app harness. Options are built as key/value pairs turned
 * into JSON, and the last line of app.output is read as the reply. initPlugin must come first with
 * a token and container ids. startNavigation then needs fine location and a route, here an encoded
 * two-point route simulated at 10 m/s, and it creates a MapboxNavFragment whose map holds
 * placemarks in a "symbols-source" GeoJSON source. Touches reach the navigation container only
 * while navigation runs and only outside the page's HTML rects, which are scaled by density and
 * tested after shifting by the status bar height. MapboxNavigationProvider is destroyed after each
 * test so no navigation instance carries over.
 */
package com.gardavio.plugins.mapboxnav

import android.Manifest
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import com.gardavio.autoroutes.ulys.AppHarness
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.navigation.core.MapboxNavigationProvider
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfMeasurement
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MapboxNavTest {
    /**
     * Pairs are longitude then latitude, the order Point.fromLngLat takes.
     */
    private val start = 2.3522 to 48.8566
    /**
     * 0.0014° of longitude at 48.86° north is about 0.0014 × 111 km × cos 48.86° ≈ 102 m.
     */
    private val east = 2.3536 to 48.8566 // about 100 m east of start

    private val app = AppHarness.start()
    /**
     * Read through getInstance on every use, so it always sees the instance the current harness
     * created.
     */
    private val plugin: MapboxNav get() = MapboxNav.getInstance()

    @After
    fun noNavigationLeft() = MapboxNavigationProvider.destroy()

    /** A route along the points at 10 m/s, its geometry as polyline6. */
    private fun route(vararg lngLat: Pair<Double, Double>): String {
        val points = lngLat.map { Point.fromLngLat(it.first, it.second) }
        val meters = TurfMeasurement.length(points, TurfConstants.UNIT_METERS)
        return DirectionsRoute.builder().geometry(PolylineUtils.encode(points, 6)).distance(meters).duration(meters / 10).build().toJson()
    }

    /**
     * Returns the last output line even if this call wrote nothing, so a silent call yields an
     * older line. It returns null only when output is empty.
     */
    private fun send(method: String, vararg options: Pair<String, Any>): String? {
        app.send("MapboxNav", method, JSONObject(options.toMap()).toString())
        return app.output.lastOrNull()
    }

    /**
     * A null token omits accessToken entirely, which lets a test reach the missing-token
     * rejection.
     */
    private fun init(token: String? = "pk.test") = send("initPlugin", *listOfNotNull(token?.let { "accessToken" to it },
        "navigationContainerId" to "navigationContainer", "capacitorWebViewContainerId" to "myCapWebViewContainer").toTypedArray())

    private fun startNavigation(vararg options: Pair<String, Any>): String? {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Extra options come after route and simulate, so a caller can add keys such as nightMode
        // or options.
        return send("startNavigation", "route" to route(start, east), "simulate" to true, *options)
    }

    private fun listen(vararg events: String) = events.forEach { send("addListener", "eventName" to it) }

    private fun events(name: String) = app.output.filter { it.startsWith("event MapboxNav.$name ") }

    private fun symbols(): List<JSONObject> {
        // Throws if the style or source is not there yet, so callers must first let the map load
        // with runFor.
        val source = plugin.navigationMapboxMap.getStyle()!!.sources["symbols-source"] as GeoJsonSource
        return JSONObject(source.data!!.toJson()).getJSONArray("features").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    }

    @Test
    fun navigationRunsToArrivalAndStops() {
        listen("onMapReady", "onProgressChange", "onFinalDestinationArrival", "onCancelNavigation")
        init()
        startNavigation()
        assertTrue("resolve MapboxNav.startNavigation null" in app.output)
        // A second start while the first is running is rejected and leaves the running navigation
        // in place.
        assertEquals("reject MapboxNav.startNavigation Navigation already running", startNavigation())

        // 15 s of simulated time exceeds the roughly 10 s route, so arrival fires exactly once.
        app.runFor(15_000)
        assertEquals(1, events("onMapReady").size)
        val progress = events("onProgressChange").map { JSONObject(it.substringAfter("onProgressChange ")).getJSONObject("routeProgress") }
        assertTrue(progress.size >= 10)
        // Progress starts at the origin within half a metre, and remaining distance never
        // increases from one event to the next.
        assertEquals(0.0, progress.first().getDouble("distanceTraveled"), 0.5)
        assertTrue(progress.zipWithNext().all { (a, b) -> b.getDouble("distanceRemaining") <= a.getDouble("distanceRemaining") })
        assertEquals(1, events("onFinalDestinationArrival").size)
        assertEquals("resolve MapboxNav.isNavigationRunning {\"isNavigationRunning\":true}", send("isNavigationRunning"))

        send("stopNavigation")
        // stopNavigation resolves before onCancelNavigation is emitted. A second stop with nothing
        // running still resolves.
        assertEquals(listOf("resolve MapboxNav.stopNavigation {}", "event MapboxNav.onCancelNavigation null"), app.output.takeLast(2))
        assertFalse(plugin.isNavigationRunning)
        assertEquals("resolve MapboxNav.stopNavigation {}", send("stopNavigation"))
    }

    @Test
    fun navigationStartsOnceLocationIsGranted() {
        listen("onProgressChange")
        init()
        // Without the permission grant, the start waits on a permission request and no progress
        // arrives.
        send("startNavigation", "route" to route(start, east), "simulate" to true)
        app.runFor(2_000)
        assertTrue(events("onProgressChange").isEmpty())

        val request = shadowOf(app.activity).lastRequestedPermission
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The result is handed to the activity by hand after the shadow grant, and navigation then
        // begins within 3 s.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED, android.content.pm.PackageManager.PERMISSION_DENIED))
        app.runFor(3_000)
        assertTrue(events("onProgressChange").isNotEmpty())
    }

    @Test
    fun aFragmentLeftWithoutStopHearsNoMoreProgress() {
        listen("onProgressChange")
        init()
        startNavigation()
        app.runFor(3_000)
        val fragments = app.activity.supportFragmentManager
        // The fragment is removed directly, without stopNavigation. The progress count must stay
        // the same over another 3 s.
        fragments.beginTransaction().remove(fragments.fragments.single { it is MapboxNavFragment }).commitNow()
        val heard = events("onProgressChange").size
        app.runFor(3_000)
        assertEquals(heard, events("onProgressChange").size)
    }

    @Test
    fun aTapOutsideThePageRectsReachesTheMapAndSelectsThePlacemark() {
        listen("onMarkerClick")
        init()
        startNavigation()
        app.runFor(2_000)
        val placemark = """{"type":"Feature","geometry":{"type":"Point","coordinates":[${start.first},${start.second}]},"properties":{"id":"a"}}"""
        send("addPlacemarks", "featureType" to "Point", "featureCollection" to """{"type":"FeatureCollection","features":[$placemark]}""")
        // The rect covers the top 40 px, so a touch at y 20 stays with the page. The touch at the
        // window centre reaches the map and hits the placemark at the start point.
        send("setHTMLElements", "rects" to """[{"left":0,"top":0,"width":320,"height":40}]""")
        val center = app.activity.window.decorView.let { it.width / 2f to it.height / 2f }

        app.touch(center.first, 20f)
        assertTrue(events("onMarkerClick").isEmpty())
        app.touch(center.first, center.second)
        assertEquals(1, events("onMarkerClick").size)
        assertTrue(symbols().single().getJSONObject("properties").getBoolean("selected"))
    }

    @Test
    fun checksComeInOrder() {
        // Checks run in order: container id, then token, then route. The rejected init still keeps
        // the container id, since the next start fails on the token instead.
        assertEquals("reject MapboxNav.startNavigation You must set navigationContainerId (on plugin initialization)", startNavigation())
        assertEquals("reject MapboxNav.initPlugin You must provide Mapbox access token", init(token = null))
        assertEquals("reject MapboxNav.startNavigation You must provide Mapbox access token", startNavigation())
        assertEquals("resolve MapboxNav.initPlugin null", init())
        assertEquals("reject MapboxNav.startNavigation You must provide route", send("startNavigation"))
        assertFalse(plugin.isNavigationRunning)
    }

    @Test
    fun nightModeFallsBackToFollowSystemAndVoiceOptionsComeFromOptionsJson() {
        init()
        val modes = listOf(null, AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY).map { mode ->
            plugin.isNavigationRunning = false
            startNavigation(*listOfNotNull(mode?.let { "nightMode" to it }).toTypedArray())
            plugin.currentNightMode
        }
        // A missing nightMode and MODE_NIGHT_AUTO_BATTERY both fall back to
        // MODE_NIGHT_FOLLOW_SYSTEM, while MODE_NIGHT_YES is kept.
        assertEquals(listOf(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_YES,
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM), modes)

        plugin.isNavigationRunning = false
        startNavigation("options" to """{"voice_instructions":false,"language":"en"}""")
        plugin.isNavigationRunning = false
        // An empty options object keeps the voice settings from the previous start, false and
        // "en". A non-boolean voice_instructions makes the start reject.
        startNavigation("options" to "{}")
        assertEquals(false to "en", plugin.voiceInstructions to plugin.voiceLanguage)
        plugin.isNavigationRunning = false
        assertTrue(startNavigation("options" to """{"voice_instructions":"no"}""")!!.startsWith("reject MapboxNav.startNavigation"))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun htmlRectsScaleByDensityAndMissingRectsAreRefused() {
        send("setHTMLElements", "rects" to """[{"left":10,"top":5,"width":100,"height":20}]""")
        // At density 2 the rect becomes left 10×2 = 20, top 5×2 = 10, right (10+100)×2 = 220 and
        // bottom (5+20)×2 = 50.
        assertEquals(listOf(RectF(20f, 10f, 220f, 50f)), plugin.htmlNodes)

        // Calling without rects rejects with this message text exactly, placeholders included.
        assertEquals("reject MapboxNav.setHTMLElements \$TAG - Invalid JSON parameter. JSON: \$callDataString", send("setHTMLElements"))
    }

    @Test
    fun touchesShiftByTheStatusBarAndSpareThePageRects() {
        val reached = mutableListOf<Float>()
        // A view that records the y of each ACTION_DOWN replaces the navigation container.
        plugin.navigationContainer = object : View(app.activity) {
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) reached.add(event.y)
                return true
            }
        }
        plugin.statusBarHeight = 63
        plugin.htmlNodes = listOf(RectF(0f, 0f, 100f, 100f))

        // Navigation is not running yet, so nothing reaches the container.
        app.touch(50f, 200f)
        assertEquals(emptyList<Float>(), reached)

        plugin.isNavigationRunning = true
        app.touch(50f, 120f) // 57 in the shifted copy: on the page's rect
        // At x 150 the touch is outside the rect, so it reaches the container at 200 − 63 = 137.
        app.touch(150f, 200f)
        assertEquals(listOf(137f), reached)
    }

    @Test
    fun placemarksAccumulateAndClear() {
        init()
        val none = """{"type":"FeatureCollection","features":[]}"""
        // Until navigation has created its fragment, adding or deleting placemarks is rejected.
        assertEquals("reject MapboxNav.addPlacemarks cannot get fragment", send("addPlacemarks", "featureType" to "Point", "featureCollection" to none))
        assertEquals("reject MapboxNav.deletePlacemarks cannot get fragment", send("deletePlacemarks", "type" to "Point"))
        startNavigation()
        app.runFor(1_000)
        fun point(id: String, lng: Double) =
            """{"type":"FeatureCollection","features":[{"type":"Feature","geometry":{"type":"Point","coordinates":[$lng,48.0]},"properties":{"id":"$id"}}]}"""
        send("addPlacemarks", "featureType" to "Point", "featureCollection" to point("a", 2.0))
        // Placemarks accumulate across calls, and selecting "b" marks only that feature.
        // unselectPlacemarks removes the selected property from every feature instead of setting
        // it to false.
        send("addPlacemarks", "featureType" to "Point", "featureCollection" to point("b", 2.1))
        send("selectPlacemark", "id" to "b")
        assertEquals(listOf("a" to false, "b" to true), symbols().map {
            it.getJSONObject("properties").let { p -> p.getString("id") to p.optBoolean("selected") }
        })
        send("unselectPlacemarks")
        assertFalse(symbols().any { it.getJSONObject("properties").has("selected") })

        // Deleting by type empties the source, and later adds start again from the empty set.
        send("deletePlacemarks", "type" to "Point")
        assertEquals(0, symbols().size)
        send("addPlacemarks", "featureType" to "Point", "featureCollection" to point("c", 2.2))
        assertEquals(listOf("c"), symbols().map { it.getJSONObject("properties").getString("id") })
    }
}
