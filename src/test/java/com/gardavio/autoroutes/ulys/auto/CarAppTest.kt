/*
 * Drives the car app through a CarHost test host under Robolectric. Each test builds a host, sets
 * its location and permission, starts a session, then clicks rows and actions while reading the
 * current template back as text lines. Hosts made through host() are collected so stop() can shut
 * every one down after the test, whatever path the test took. Navigation is checked through the
 * single new intent a click produces. Analytics are checked through an AppMeasurementSdk listener
 * that is polled while the host settles.
 */
package com.gardavio.autoroutes.ulys.auto

import android.Manifest
import androidx.car.app.CarContext
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.PlaceListMapTemplate
import com.google.android.gms.measurement.api.AppMeasurementSdk
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The car app from UlysAutoAppService, with app-testing as the host and the POI server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CarAppTest {
    private val hosts = mutableListOf<CarHost>()

    @After
    fun stop() = hosts.forEach { it.stop() }

    /**
     * Registers the new host in hosts before returning it. debuggable defaults to true, so host
     * validation accepts any caller package, as the first test shows.
     */
    private fun host(debuggable: Boolean = true) = CarHost(debuggable).also { hosts.add(it) }

    /**
     * Location and permission are set before startSession so the first screen already sees them.
     * With granted = false the session opens on the permission MessageTemplate instead of the main
     * list.
     */
    private fun start(granted: Boolean = true): CarHost {
        val host = host()
        host.setLocation(45.30, 4.81, 270f)
        host.setLocationGranted(granted)
        host.startSession()
        return host
    }

    /**
     * Renders each row of the current template as its title followed by its texts, joined by " |
     * ". A row titled "Parkings" with no texts becomes just "Parkings".
     */
    private fun CarHost.lines() = CarHost.rows(template).map { row ->
        (listOf(row.title) + row.texts).joinToString(" | ") { CarHost.show(it) }
    }

    /**
     * Fails unless exactly one new intent was sent and it is ACTION_NAVIGATE, then returns its
     * data URI as text: a geo: URI with the place's coordinates and name in parentheses.
     */
    private fun CarHost.navigatedTo(): String {
        val intent = newIntents().single()
        assertEquals(CarContext.ACTION_NAVIGATE, intent.action)
        return intent.data.toString()
    }

    @Test
    fun hostValidationAcceptsAnyHostWhenDebuggableAndOnlyTheAllowlistOtherwise() {
        assertTrue(host(debuggable = true).accepts("com.example.unknown.host"))
        assertFalse(host(debuggable = false).accepts("com.example.unknown.host"))
    }

    @Test
    fun withoutLocationThePermissionScreenAsksAndPopsToTheMainScreenOnceGranted() {
        val host = start(granted = false)
        assertTrue(host.template is MessageTemplate)
        // Clicking the first action must request fine location and nothing else. Answering true
        // then pops the permission screen, leaving a stack of one with the main screen on top.
        assertTrue(host.clickAction(0))
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), host.carContext.lastPermissionRequestInfo!!.permissionsRequested)
        assertTrue(host.answerPermission(true))
        assertEquals(1, host.screenManager.stackSize)
        assertTrue(host.screenManager.top is UlysAutoScreen)
        assertEquals(listOf("Aires", "Bornes de recharge", "Parkings"), host.lines())
    }

    @Test
    fun mainScreenShowsThreeRowsLogsTheEventAndAnchorsTheCar() {
        val events = CopyOnWriteArrayList<String>()
        // The listener records every measurement event name. The list is copy-on-write because
        // events may arrive on another thread while the test reads it.
        AppMeasurementSdk.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
            .registerOnMeasurementEventListener { _, name, _, _ -> events.add(name) }
        val host = start()
        val template = host.template as PlaceListMapTemplate
        assertEquals(listOf("Aires", "Bornes de recharge", "Parkings"), host.lines())
        assertEquals(45.30, template.anchor!!.location.latitude, 1e-9)
        assertEquals(4.81, template.anchor!!.location.longitude, 1e-9)
        // Polls up to 200 times at 25 ms, about five seconds, settling the host between checks,
        // since the event is not logged synchronously with the session start.
        for (i in 0 until 200) {
            if ("view_cart" in events) break
            Thread.sleep(25)
            host.settle()
        }
        assertTrue(events.toString(), "view_cart" in events)
    }

    @Test
    fun withoutAFixTheMainScreenHasNoAnchorAndTheListsSayTheyAreUnavailable() {
        // There is no setLocation call here, so the host has no fix even though permission is
        // granted.
        val host = host()
        host.setLocationGranted(true)
        host.startSession()
        assertEquals(listOf("Aires", "Bornes de recharge", "Parkings"), host.lines())
        assertNull((host.template as PlaceListMapTemplate).anchor)
        // Each of the three category lists must show an empty list with the unavailable message
        // rather than a loading state. back() returns to the main screen before the next row is
        // tried.
        for (row in 0..2) {
            host.clickRow(row)
            assertFalse(CarHost.loading(host.template))
            assertEquals("Informations indisponibles pour le moment", CarHost.show(CarHost.itemList(host.template)!!.noItemsMessage))
            host.back()
        }
    }

    @Test
    fun areasAroundTheCarOpenTheirDetailAndNavigate() {
        val host = start()
        host.clickRow(0)
        assertEquals(
            listOf(
                "Aire de Saint-Rambert-d'Albon | 1.7 km - A7 - sens Lyon-Marseille",
                "Aire de Saint-Vallier | 13.6 km - A7 - sens Marseille-Lyon",
                "Aire du Bois de Vienne | 19.2 km - A7 - sens Marseille-Lyon",
                "Aire de Portes-lès-Valence | 47.8 km - A7 - sens Lyon-Marseille"),
            host.lines())
        // Opening the first area shows its fuel, amenity and service rows. Its first action then
        // navigates to the area's coordinates.
        host.clickRow(0)
        assertEquals(
            listOf(
                "Carburants | Gazole 1,79 € · SP95-E10 1,85 € · SP98 1,93 €",
                "Prestations | Douches · Aire de jeux · Wi-Fi",
                "Services | Boutique | Restaurant"),
            host.lines())
        host.clickAction(0)
        assertEquals("geo:0,0?q=45.2861,4.8197(Aire de Saint-Rambert-d'Albon)", host.navigatedTo())
    }

    @Test
    fun chargingPointsAroundTheCarOpenTheirDetailAndNavigate() {
        val host = start()
        host.clickRow(1)
        assertEquals("Bornes de Saint-Rambert-d'Albon | 1.8 km", host.lines().first())
        host.clickRow(2)
        assertEquals(
            listOf(
                "Informations | Réseau : Freshmile",
                "Connecteurs | Type 2 - 22kW - [red: 0/2 disponibles]"),
            host.lines())
        host.clickAction(0)
        assertEquals("geo:0,0?q=45.4699,4.8488(Borne du Bois de Vienne)", host.navigatedTo())
    }

    @Test
    fun parkingsAroundTheCarOpenTheirAccessAndNavigate() {
        val host = start()
        host.clickRow(2)
        assertEquals(
            listOf("Parking de Chanas | 2.1 km", "Parking de covoiturage Vienne Sud | 22.2 km", "Parking Valence Nord | 38.0 km"),
            host.lines())
        host.clickRow(2)
        assertEquals(listOf("Accès | Accès libre, sans barrière."), host.lines())
        host.clickAction(0)
        assertEquals("geo:0,0?q=44.9619,4.8795(Parking Valence Nord)", host.navigatedTo())
    }
}
