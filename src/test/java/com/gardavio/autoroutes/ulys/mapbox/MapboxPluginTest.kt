/*
 * Exercises MapboxPlugin through the app harness. Calls are sent by name with JSON options, and
 * each reply or event appears as a text line in app.output, such as "resolve MapboxPlugin.getMap
 * {...}" or "event MapboxPlugin.markerStateChange {...}". Tests open a map with getMap, add
 * markers or polylines, then inspect the MapboxMap style and projection or simulate touches at
 * screen points computed from the map. Navigation tests grant fine location and seed a last known
 * GPS fix before showNavigation, then advance the harness clock with runFor. Navigation state and
 * HTML node rects live in DataHolder, which survives between tests, so the @After hook resets
 * them.
 */
package com.gardavio.autoroutes.ulys.mapbox

import android.Manifest
import android.app.NotificationManager
import android.graphics.PointF
import android.location.Location
import android.location.LocationManager
import android.view.ViewGroup
import com.gardavio.autoroutes.ulys.AppHarness
import com.gardavio.autoroutes.ulys.DataHolder
import com.gardavio.autoroutes.ulys.R
import com.gardavio.autoroutes.ulys.mapbox.navigation.NavigationFragment
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.services.android.navigation.ui.v5.NavigationView
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MapboxPluginTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh harness.
     */
    private val app = AppHarness.start()

    /** The navigation state lives in DataHolder, which outlives each test's app. */
    @After
    fun forgetNavigation() {
        DataHolder.isNavigationRunning = false
        DataHolder.htmlNodes = ArrayList()
    }

    /**
     * Drops the output lines that existed before the call and returns the last line the call
     * added, or an empty string when the call wrote nothing. Events from earlier steps are
     * therefore never mistaken for this call's reply.
     */
    private fun send(method: String, options: String = "{}"): String {
        val before = app.output.size
        app.send("MapboxPlugin", method, options)
        return app.output.drop(before).lastOrNull() ?: ""
    }

    /**
     * Registers a plugin listener for each named event. Without it the events never reach
     * app.output and the event assertions would see nothing.
     */
    private fun listen(vararg events: String) = events.forEach { send("addListener", """{"eventName":"$it"}""") }

    /**
     * The trailing space in the prefix keeps a name from also matching a longer event name that
     * starts with it.
     */
    private fun events(name: String) = app.output.filter { it.startsWith("event MapboxPlugin.$name ") }

    /** Each markerStateChange as "<markerId> <selected>". */
    private fun states() = events("markerStateChange").map { JSONObject(it.substringAfter("markerStateChange ")) }
        .map { "${it.getString("markerId")} ${it.getBoolean("selected")}" }

    /**
     * Height is the only layout value tests vary. The marker-size test relies on 340 and 341
     * giving different icon scales.
     */
    private fun params(id: String, height: Int = 400) = """{"id":"$id","mapDivId":"map","size":{"top":0,"left":0,
        "width":320,"height":$height},"mapboxConfig":{"style":"streets","controls":{"compass":true,"attributionButton":false},
        "gestures":{"rotate":true,"scroll":true,"zoom":true,"tilt":false}},"gradient":true}"""

    /**
     * interactive is always true and the longitude is fixed. extra is spliced before the closing
     * brace, so it must begin with a comma, as in ,"title":"Hotel".
     */
    private fun marker(id: String, icon: String, lat: Double = 48.8566, extra: String = "") =
        """{"markerId":"$id","coordinates":{"lat":$lat,"lng":2.3522},"imageUrl":"$icon","interactive":true$extra}"""

    /**
     * Looks up the plugin's map fragment by id and takes the first child of its map container,
     * which must be the MapView. It throws if that map was never created.
     */
    private fun mapView(id: String = "m1"): MapView {
        val plugin = DataHolder.bridge!!.getPlugin("MapboxPlugin").instance as MapboxPlugin
        return plugin.maps[id]!!.requireView().findViewById<ViewGroup>(R.id.mapViewContainer)!!.getChildAt(0) as MapView
    }

    /**
     * getMapAsync delivers the map through a callback, so the harness runs for 10 ms to let the
     * callback fire before the result is read.
     */
    private fun map(view: MapView = mapView()): MapboxMap {
        var map: MapboxMap? = null
        view.getMapAsync { map = it }
        app.runFor(10)
        return map!!
    }

    /** A map centred on the markers' point, at zoom 14. */
    private fun centredMap(height: Int = 400) {
        send("getMap", params("m1", height))
        send("centerMap", """{"mapId":"m1","coordinates":{"lat":48.8566,"lng":2.3522},"zoomLevel":14}""")
        // 2.1 s is long enough for the centring camera move to finish and moveEnd to fire.
        app.runFor(2100)
    }

    /**
     * Coordinates are relative to the view and default to its centre. Adding the view's on-screen
     * origin turns them into window coordinates for the harness.
     */
    private fun touch(view: MapView, x: Float = view.width / 2f, y: Float = view.height / 2f) {
        val at = IntArray(2)
        view.getLocationOnScreen(at)
        app.touch(at[0] + x, at[1] + y)
    }

    private fun startNavigation(): String {
        // Granting permission and seeding a fresh GPS fix before showNavigation lets navigation
        // start without a permission prompt or a wait for location.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location("gps").apply { latitude = 48.8566; longitude = 2.3522; time = System.currentTimeMillis() })
        return send("showNavigation", """{"origin":{"name":"A","lat":48.8566,"lng":2.3522},
            "destination":{"name":"B","lat":48.853,"lng":2.3499},"simulating":true}""")
    }

    @Test
    fun flatMapShowsMarkersAndReportsTouchesAndMoves() {
        listen("markerStateChange", "moveEnd_m1")
        assertEquals("""resolve MapboxPlugin.getMap {"mapViewLoaded":true,"mapId":"m1"}""", send("getMap", params("m1")))
        send("centerMap", """{"mapId":"m1","coordinates":{"lat":48.8566,"lng":2.3522},"zoomLevel":14}""")
        app.runFor(2100)
        // Exactly one moveEnd must arrive after centring, and it must report the requested zoom
        // 14.
        assertTrue(events("moveEnd_m1").single().endsWith(""""zoomLevel":14}"""))
        assertEquals("""resolve MapboxPlugin.addMarkers {"added":true}""",
            send("addMarkers", """{"mapId":"m1","markers":[${marker("hotel", "serviceArea")}]}"""))
        // The marker sits at the map centre, so a touch at the view centre hits it and selects it.
        touch(mapView())
        assertEquals("""event MapboxPlugin.markerStateChange {"markerId":"hotel","selected":true}""", events("markerStateChange").single())
        assertEquals("""resolve MapboxPlugin.getZoomLevel {"zoomLevel":14}""", send("getZoomLevel", """{"mapId":"m1"}"""))
    }

    @Test
    fun navigationRunsTheRouteToItsEnd() {
        listen("routeComputed", "nightModeUpdate", "routeProgressEvent", "endNavigation")
        startNavigation()
        assertTrue(app.output.contains("""resolve MapboxPlugin.showNavigation {"displayed":true,"trackingInfo":{},"isNightStyle":false}"""))
        // The routeComputed event must report exactly the straight-line Turf distance in metres
        // between origin and destination, because the assertion matches that number as text.
        val distance = com.mapbox.turf.TurfMeasurement.distance(Point.fromLngLat(2.3522, 48.8566), Point.fromLngLat(2.3499, 48.853),
            com.mapbox.turf.TurfConstants.UNIT_METERS)
        assertTrue(events("routeComputed").single().contains(""""routeDistance":$distance,"isRerouting":false"""))
        val notifications = app.activity.getSystemService(NotificationManager::class.java)
        assertEquals("""resolve MapboxPlugin.isNavigationRunning {"isNavRunning":true}""", send("isNavigationRunning"))
        // Forty simulated seconds cover the whole short route. Progress must therefore reach zero
        // remaining distance and endNavigation must fire once. The navigation notification stays
        // until stopNavigation removes it.
        app.runFor(40_000)
        assertTrue(events("routeProgressEvent").size > 20)
        assertTrue(events("routeProgressEvent").last().contains(""""distanceRemaining":0"""))
        assertEquals(1, events("endNavigation").size)
        assertEquals(1, shadowOf(notifications).allNotifications.size)
        assertEquals("""resolve MapboxPlugin.stopNavigation {"stopped":true}""", send("stopNavigation"))
        assertEquals(0, shadowOf(notifications).allNotifications.size)
        assertEquals("""resolve MapboxPlugin.isNavigationRunning {"isNavRunning":false}""", send("isNavigationRunning"))
    }

    @Test
    fun idsAreCheckedInOrderBeforeAMapIsUsed() {
        // A blank id fails the required-parameter check before any lookup. A well-formed id for a
        // map that does not exist fails the lookup. Destroying a map succeeds once, and a second
        // destroy is rejected by the lookup.
        assertEquals("reject MapboxPlugin.getMap MapboxPlugin - The mapDivId and Id parameters are required",
            send("getMap", params(" ")))
        assertEquals("reject MapboxPlugin.addMarker MapboxPlugin - The mapId parameters is required.", send("addMarker", """{"mapId":" "}"""))
        assertEquals("reject MapboxPlugin.centerMap No map instance with mapId : m1", send("centerMap", """{"mapId":"m1"}"""))
        send("getMap", params("m1"))
        assertEquals("""resolve MapboxPlugin.destroyMap {"destroyed":true,"mapId":"m1"}""", send("destroyMap", """{"mapId":"m1"}"""))
        assertEquals("reject MapboxPlugin.destroyMap No map instance with mapId : m1", send("destroyMap", """{"mapId":"m1"}"""))
    }

    @Test
    fun aBatchWithAMarkerLackingAnIdIsRejectedWhole() {
        send("getMap", params("m1"))
        // The second marker has no markerId, so the whole batch is rejected and even the valid
        // first marker leaves no layer behind.
        val reply = send("addMarkers", """{"mapId":"m1","markers":[${marker("hotel", "serviceArea")},
            {"coordinates":{"lat":48.86,"lng":2.34},"imageUrl":"restArea"}]}""")
        assertTrue(reply, reply.startsWith("reject MapboxPlugin.addMarkers Unable to add markers"))
        assertNull(map().style!!.getLayer("hotel"))
    }

    @Test
    fun aBatchWithAMarkerAlreadyOnTheMapAddsTheOthers() {
        send("getMap", params("m1"))
        send("addMarkers", """{"mapId":"m1","markers":[${marker("hotel", "serviceArea")}]}""")
        // Re-adding "hotel" next to a new marker still resolves added:true and creates the new
        // marker's layer.
        assertEquals("""resolve MapboxPlugin.addMarkers {"added":true}""",
            send("addMarkers", """{"mapId":"m1","markers":[${marker("hotel", "serviceArea")},${marker("louvre", "restArea")}]}"""))
        assertNotNull(map().style!!.getLayer("louvre"))
    }

    @Test
    fun bundledIconsShowAtOnceRemoteOnesWhenLoaded() {
        val png = File("src/main/res/drawable/destination.png").readBytes()
        // Port 0 lets the system pick a free port. The server returns a bundled drawable as the
        // remote image.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/pin.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
            start()
        }
        try {
            send("getMap", params("m1"))
            send("addMarkers", """{"mapId":"m1","markers":[${marker("hotel", "serviceArea")},
                ${marker("pin", "http://127.0.0.1:${server.address.port}/pin.png")}]}""")
            val style = map().style!!
            // A bundled icon name is drawn at once through a data-driven icon expression, with the
            // image registered under that name. A URL icon gets its layer only after the download,
            // with the image named after the marker id.
            assertEquals(Expression.get("MARKER_ICON_URL"), (style.getLayer("hotel") as SymbolLayer).iconImage.value)
            assertNotNull(style.getImage("serviceArea"))
            // Waits up to 50 rounds of 100 ms, about five seconds, for the remote image to arrive
            // and its layer to appear.
            for (i in 0 until 50) if (style.getLayer("pin") == null) app.runFor(100)
            assertEquals("pin", (style.getLayer("pin") as SymbolLayer).iconImage.value)
            assertNotNull(style.getImage("pin"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun markersAreSmallerOnASmallMap() {
        send("getMap", params("small", 340))
        send("addMarkers", """{"mapId":"small","markers":[${marker("a", "serviceArea")},${marker("o", "origin")}]}""")
        val small = map(mapView("small")).style!!
        // At height 340 the icon scale is 0.25 and at 341 it is 0.4, so 340 is the largest "small"
        // map. The "origin" marker gets no iconSize at all.
        assertEquals(0.25f, (small.getLayer("a") as SymbolLayer).iconSize.value)
        assertNull((small.getLayer("o") as SymbolLayer).iconSize)
        send("destroyMap", """{"mapId":"small"}""")
        send("getMap", params("large", 341))
        send("addMarkers", """{"mapId":"large","markers":[${marker("a", "serviceArea")}]}""")
        assertEquals(0.4f, (map(mapView("large")).style!!.getLayer("a") as SymbolLayer).iconSize.value)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun polylinesTakeTheirColoursAndTheCameraFitsThemWithinThePadding() {
        send("getMap", params("m1"))
        val points = listOf(LatLng(48.85, 2.33), LatLng(48.8566, 2.3522), LatLng(48.87, 2.36))
        // The first colour goes to the "line" layer and the second to the "bean" layer. moveMap
        // with edgePadding makes the camera fit the points inside the padding.
        send("addPolyline", """{"mapId":"m1","moveMap":true,"edgePadding":{"left":20,"top":40,"right":20,"bottom":40},
            "polyline":${points.map { """{"lat":${it.latitude},"lng":${it.longitude}}""" }},
            "colors":[{"a":1,"r":230,"g":57,"b":70},{"a":0.5,"r":255,"g":255,"b":255}]}""")
        val map = map()
        fun color(prefix: String) = map.style!!.layers.filter { it.id.startsWith(prefix) }.map { (it as LineLayer).lineColor.value.toString() }
        // Besides the two requested colours, a "Backgrd" layer is drawn in opaque white.
        assertEquals(listOf("rgba(255, 255, 255, 1.0)"), color("Backgrd"))
        assertEquals(listOf("""["rgba", 230, 57, 70, 1.0]"""), color("line"))
        assertEquals(listOf("""["rgba", 255, 255, 255, 0.5]"""), color("bean"))
        // padding in dp, at density 2: 40 px at the sides, 80 px above and below
        val pixels = points.map { map.projection.toScreenLocation(it) }
        val view = mapView()
        // Every point must lie inside the padded frame, with half a pixel of slack. At least one
        // point must sit on the left or top edge, which shows the fit is tight rather than merely
        // inside.
        assertTrue(pixels.all { it.x >= 39.5 && it.x <= view.width - 39.5 && it.y >= 79.5 && it.y <= view.height - 79.5 })
        assertTrue(pixels.any { it.x < 40.5 || it.y < 80.5 })
        app.runFor(10)
        // A polyline without colours gets a default colour and adds a second "line" layer instead
        // of replacing the first.
        send("addPolyline", """{"mapId":"m1","polyline":[{"lat":48.86,"lng":2.34},{"lat":48.865,"lng":2.35}]}""")
        assertEquals(listOf("""["rgba", 230, 57, 70, 1.0]""", "rgba(65, 105, 225, 1.0)"), color("line"))
    }

    @Test
    fun repeatedTouchesSelectAndDeselectAMarker() {
        listen("markerStateChange")
        centredMap()
        send("addMarkers", """{"mapId":"m1","markers":[${marker("hotel", "serviceArea")}]}""")
        // Setting the state to false is itself reported as an event, so the event list starts with
        // false.
        assertEquals("""resolve MapboxPlugin.setMarkerState {"added":true}""",
            send("setMarkerState", """{"mapId":"m1","marker":{"markerId":"hotel","selected":false}}"""))
        val view = mapView()
        touch(view)
        touch(view)
        touch(view)
        // Each touch on the marker toggles it. The touch at 5,5 misses it and deselects, which
        // gives false, true, false, true, false.
        touch(view, 5f, 5f)
        assertEquals(listOf(false, true, false, true, false), events("markerStateChange").map { it.endsWith("true}") })
    }

    @Test
    fun touchingAnotherMarkerDeselectsTheSelectedOne() {
        listen("markerStateChange")
        centredMap()
        send("addMarkers", """{"mapId":"m1","markers":[${marker("hotel", "serviceArea")},${marker("louvre", "restArea", 48.86)}]}""")
        val view = mapView()
        touch(view)
        // Touching the second marker's screen point first emits a deselect for hotel, then the
        // select for louvre.
        map(view).projection.toScreenLocation(LatLng(48.86, 2.3522)).let { touch(view, it.x, it.y) }
        assertEquals(listOf("hotel true", "hotel false", "louvre true"), states())
    }

    @Test
    fun updateMarkerChangesItsPropertiesAndPlace() {
        listen("markerStateChange")
        send("getMap", params("m1"))
        send("addMarkers", """{"mapId":"m1","markers":[${marker("hotel", "serviceArea", extra = ""","title":"Hotel"""")}]}""")
        assertEquals("""resolve MapboxPlugin.updateMarker {"added":true}""", send("updateMarker",
            """{"mapId":"m1","marker":{"markerId":"hotel","title":"Mairie","interactive":false,"selected":false}}"""))
        val source = map().style!!.getSourceAs<GeoJsonSource>("hotel")!!
        // Only the given fields change: title and interactive are replaced while the icon
        // expression stays. Updating an unknown id resolves added:false rather than rejecting.
        var feature = source.querySourceFeatures(null).single()
        assertEquals("Mairie", feature.getStringProperty("MARKER_TITLE"))
        assertEquals(false, feature.getBooleanProperty("MARKER_INTERACTIVE"))
        assertEquals(Expression.get("MARKER_ICON_URL"), (map().style!!.getLayer("hotel") as SymbolLayer).iconImage.value)
        assertEquals("""resolve MapboxPlugin.updateMarker {"added":false}""", send("updateMarker", """{"mapId":"m1","marker":{"markerId":"pin"}}"""))
        // A later update that moves the marker keeps the earlier title, and selected:true emits a
        // single state-change event.
        send("updateMarker", """{"mapId":"m1","marker":{"markerId":"hotel","selected":true,"coordinates":{"lat":48.86,"lng":2.35}}}""")
        feature = source.querySourceFeatures(null).single()
        assertEquals(Point.fromLngLat(2.35, 48.86), feature.geometry())
        assertEquals("Mairie", feature.getStringProperty("MARKER_TITLE"))
        assertEquals("""event MapboxPlugin.markerStateChange {"markerId":"hotel","selected":true}""", events("markerStateChange").single())
    }

    @Test
    fun onlyOneNavigationRunsAndOnlyARunningOneStops() {
        assertEquals("reject MapboxPlugin.stopNavigation Navigation isn't running", send("stopNavigation"))
        startNavigation()
        // A second showNavigation while one is running is rejected. Before that, stopNavigation
        // with nothing running was rejected too.
        assertEquals("reject MapboxPlugin.showNavigation Navigation already running", startNavigation())
    }

    @Test
    fun duringNavigationTouchesOutsideThePageRectsReachTheNavigation() {
        listen("markerStateChange")
        startNavigation()
        // Navigation markers go onto the navigation view's map. The HTML rect covers the top 60 px
        // of the screen.
        send("addNavMarkers", """{"markers":[${marker("parking", "offHighwaysArea")}]}""")
        assertEquals("resolve MapboxPlugin.putHTMLElements null",
            send("putHTMLElements", """{"nodes":[{"left":0,"top":0,"width":320,"height":60}]}"""))
        val fragment = app.activity.supportFragmentManager.findFragmentById(R.id.navigationContainer) as NavigationFragment
        val navigationView = fragment.requireView().findViewById<NavigationView>(R.id.navigation_view_fragment)!!
        val at: PointF = navigationView.retrieveNavigationMapboxMap().retrieveMap().projection.toScreenLocation(LatLng(48.8566, 2.3522))
        // A touch at y 30 falls inside the page rect and never reaches the map, so no event is
        // emitted. The touch on the marker outside the rect selects it.
        app.touch(at.x, 30f)
        assertTrue(events("markerStateChange").isEmpty())
        app.touch(at.x, at.y)
        assertEquals("""event MapboxPlugin.markerStateChange {"markerId":"parking","selected":true}""", events("markerStateChange").single())
    }

    @Test
    fun navigationMarkersAddUpdateAndTakeTouches() {
        listen("markerStateChange")
        send("getMap", params("m1"))
        startNavigation()
        send("addNavMarkers", """{"markers":[${marker("parking", "offHighwaysArea", 48.86)}]}""")
        // Re-adding "parking" with new coordinates in a batch still resolves added:true.
        // updateMarker with mapId m1 then also reaches the navigation marker: the parking source
        // on the navigation map takes the new position and icon expression.
        assertEquals("""resolve MapboxPlugin.addNavMarkers {"added":true}""",
            send("addNavMarkers", """{"markers":[${marker("parking", "offHighwaysArea")},${marker("rest", "restArea", 20.0)}]}"""))
        assertEquals("""resolve MapboxPlugin.updateMarker {"added":true}""", send("updateMarker", """{"mapId":"m1","marker":{
            "markerId":"parking","imageUrl":"serviceArea","interactive":true,"coordinates":{"lat":48.8566,"lng":2.3522}}}"""))
        val fragment = app.activity.supportFragmentManager.findFragmentById(R.id.navigationContainer) as NavigationFragment
        val map = fragment.requireView().findViewById<NavigationView>(R.id.navigation_view_fragment)!!.retrieveNavigationMapboxMap().retrieveMap()
        val feature = map.style!!.getSourceAs<GeoJsonSource>("parking")!!.querySourceFeatures(null).single()
        assertEquals(Point.fromLngLat(2.3522, 48.8566), feature.geometry())
        assertEquals(Expression.get("MARKER_ICON_URL"), (map.style!!.getLayer("parking") as SymbolLayer).iconImage.value)
        assertEquals("""resolve MapboxPlugin.updateMarker {"added":false}""", send("updateMarker", """{"mapId":"m1","marker":{"markerId":"pin"}}"""))
        // The first touch selects parking, and the second deselects it before selecting rest. The
        // leading "parking false" is therefore emitted by an earlier step, before the touches.
        for (lat in listOf(48.8566, 20.0)) map.projection.toScreenLocation(LatLng(lat, 2.3522)).let { app.touch(it.x, it.y) }
        assertEquals(listOf("parking false", "parking true", "parking false", "rest true"), states())
    }
}
