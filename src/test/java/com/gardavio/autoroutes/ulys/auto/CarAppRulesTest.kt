/*
 * Checks the car app's API client and screens against a loopback HTTP server whose status and body
 * each test sets before the screen or client asks. The handler records every request path and
 * answers with the current status and body, or cuts the connection when status is 0. A car host
 * with a fixed location, granted location permission and a started session supplies the car
 * context. show pushes a screen, lets it settle and flattens the resulting template rows into text
 * for comparison. The tests pin the URL layout, how failures become null or an unavailable
 * message, and how charging, connector, area and parking data are rendered.
 */
package com.gardavio.autoroutes.ulys.auto

import androidx.car.app.Screen
import com.gardavio.autoroutes.ulys.R
import com.gardavio.autoroutes.ulys.auto.model.UlysPOIArea
import com.gardavio.autoroutes.ulys.auto.model.UlysPOICharging
import com.gardavio.autoroutes.ulys.auto.model.UlysPOIParking
import com.gardavio.autoroutes.ulys.auto.model.UlysPOIParkingDetail
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the car app rests on, against an API server whose answers each test sets. */
@RunWith(RobolectricTestRunner::class)
class CarAppRulesTest {
    /**
     * Written by the server's handler thread and read by the test, hence a copy-on-write list.
     */
    private val paths = CopyOnWriteArrayList<String>()
    /**
     * status and body are read at request time, so answer can change them between calls.
     */
    private var status = 200
    private var body = "[]"
    /**
     * Port 0 picks a free loopback port; baseUrl is built from the port actually bound.
     */
    private val api = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private lateinit var host: CarHost

    @Before
    fun start() {
        api.createContext("/") { exchange ->
            paths.add(exchange.requestURI.path)
            // status 0: the connection is cut without an answer, as a failed request
            if (status == 0) return@createContext exchange.close()
            val bytes = body.toByteArray()
            // The content length is taken from the encoded bytes rather than the character count;
            // the two differ for accented text.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        api.start()
        host = CarHost()
        // Latitude 45.0, longitude 5.0 and bearing 90 are what the screens send in their around
        // requests.
        host.setLocation(45.0, 5.0, 90f)
        host.setLocationGranted(true)
        host.startSession()
        // The client's base URL is a shared field, pointed at this test's server once the session
        // is started.
        UlysAutoApiService.baseUrl = "http://127.0.0.1:${api.address.port}/api"
    }

    @After
    fun stop() {
        api.stop(0)
        host.stop()
    }

    private fun answer(status: Int, body: String) {
        this.status = status
        this.body = body
    }

    private fun show(screen: Screen): List<String> {
        host.screenManager.push(screen)
        host.settle()
        // Each row becomes 'title | text | text'. CarHost.show renders styled text such as
        // coloured spans as '[green: …]'.
        return CarHost.rows(host.template).map { row -> (listOf(row.title) + row.texts).joinToString(" | ") { CarHost.show(it) } }
    }

    private val area = UlysPOIArea("a1", "Aire", "A7", 45.1, 5.7, 1.0, true)
    private val charging = UlysPOICharging("c1", "Borne", "A7", 45.1, 5.7, 1.0, 50.0, false)
    private val parking = UlysPOIParking("p1", "Parking", "Sortie 12", 45.1, 5.7, 1.0, "layer", "telepeage")

    @Test
    fun bearingIsSentInRadiansBetweenMinusPiAndPi() {
        val service = UlysAutoApiService()
        // Bearings in degrees go out as radians rounded to two decimals and folded into −π..π.
        // 270° is 4.71 rad, and subtracting 2π gives −1.57; 180° gives 3.14 and 90° gives 1.57.
        service.getAreas(45.0, 5.0, 270f)
        service.getChargings(45.0, 5.0, 180f)
        service.getParkings(45.0, 5.0, 90f)
        // The list size segment of the URL is the screen's maxListSize.
        val size = UlysAutoScreen.maxListSize
        assertEquals(
            listOf("/api/around/45.0/5.0/-1.57/$size/areas", "/api/around/45.0/5.0/3.14/$size/chargings", "/api/around/45.0/5.0/1.57/$size/parkings"),
            paths)
    }

    @Test
    fun non2xxAnswersGiveNull() {
        val service = UlysAutoApiService()
        answer(404, "{}")
        assertNull(service.getAreaDetail("a1"))
        answer(500, "[]")
        assertNull(service.getParkings(45.0, 5.0, 0f))
        // A 204 with an empty body still counts as success: the detail call returns the empty
        // string, not null.
        answer(204, "")
        assertEquals("", service.getParkingDetail("p1", "layer"))
        // Parking detail paths put the layer before the id.
        assertEquals("/api/parking/layer/p1", paths.last())
    }

    /**
     * Three ways a request can fail: a cut connection, a 500, and a 200 whose body is not JSON.
     */
    private val failures = listOf(0 to "", 500 to "[]", 200 to "not json")
    private val unavailable = "Informations indisponibles pour le moment"

    @Test
    fun aFailedNullOrUnparsableAnswerEmptiesTheListsAndSaysSo() {
        // Screens are built by factories so that every failure case gets a fresh screen.
        for (screen in listOf({ UlysAutoAiresScreen(host.carContext) }, { UlysAutoBornesScreen(host.carContext) }, { UlysAutoParkingScreen(host.carContext) })) {
            for ((status, body) in failures) {
                answer(status, body)
                assertEquals(emptyList<String>(), show(screen()))
                assertFalse(CarHost.loading(host.template))
                // The empty list is not left loading; it shows the unavailable message instead.
                assertEquals(unavailable, CarHost.show(CarHost.itemList(host.template)!!.noItemsMessage))
            }
        }
    }

    @Test
    fun aFailedNullOrUnparsableAnswerShowsTheDetailsUnavailable() {
        for (screen in listOf({ UlysAutoAiresDetailScreen(host.carContext, area) }, { UlysAutoBornesDetailScreen(host.carContext, charging) },
                { UlysAutoParkingDetailScreen(host.carContext, parking) })) {
            for ((status, body) in failures) {
                answer(status, body)
                // Detail screens show the same message as their only row.
                assertEquals(listOf(unavailable), show(screen()))
                assertFalse(CarHost.loading(host.template))
            }
        }
    }

    @Test
    fun chargingIconsFollowThePowerThresholds() {
        // Pairs of power and compatibility flag straddle each threshold. 30, 16 and 5 kW are the
        // lowest values of their bands, so 30.0 is still rapid while 29.9 is accelerated; the flag
        // picks the variant icon.
        val powers = listOf(150.0 to true, 30.0 to false, 29.9 to true, 16.0 to false, 15.9 to true, 5.0 to false, 4.9 to true, 2.0 to false, 1.0 to true)
        answer(200, powers.mapIndexed { i, (power, ulys) ->
            """{"id":"c$i","name":"B$i","description":"","latitude":45.0,"longitude":5.0,"distanceKm":$i,"connectorMaxPower":$power,"isUlysElectricCompatible":$ulys}"""
        }.joinToString(",", "[", "]"))
        show(UlysAutoBornesScreen(host.carContext))
        // Icons are read from each row's place marker in list order, matching the ids c0 to c8.
        val icons = CarHost.rows(host.template).map { it.metadata!!.place!!.marker!!.icon!!.icon!!.resId }
        assertEquals(
            listOf(R.drawable.ic_auto_borne_rapide_ulys, R.drawable.ic_auto_borne_rapide, R.drawable.ic_auto_borne_acceleree_ulys,
                R.drawable.ic_auto_borne_acceleree, R.drawable.ic_auto_borne_semi_acceleree_ulys, R.drawable.ic_auto_borne_semi_acceleree,
                R.drawable.ic_auto_borne_normale_ulys, R.drawable.ic_auto_borne_normale, R.drawable.ic_auto_borne_normale_ulys),
            icons)
    }

    @Test
    fun connectorsAreColouredByAvailabilityAndMoreThanTwoShareOneLine() {
        val connector = """{"connectorName":"CCS","maxPower":49.6,"availableCount":%d,"totalCount":2}"""
        // With two connectors, available counts of 1 and 0 out of 2 render green and red, and 49.6
        // kW shows as 50kW.
        answer(200, """{"id":"c1","tradingName":"","isUlysElectricCompatible":true,"isH24J7Service":true,"connectors":[${connector.format(1)},${connector.format(0)}]}""")
        assertEquals(
            listOf("Informations | [blue: Compatible Ulys Electric]", "Connecteurs | CCS - 50kW - [green: 1/2 disponibles] | CCS - 50kW - [red: 0/2 disponibles]"),
            show(UlysAutoBornesDetailScreen(host.carContext, charging)))
        // Three connectors are joined into one line with ' · ' and lose their colours. Without
        // compatibility, the Informations row is gone.
        answer(200, """{"id":"c1","tradingName":"","isUlysElectricCompatible":false,"isH24J7Service":true,"connectors":[${List(3) { connector.format(it) }.joinToString(",")}]}""")
        assertEquals(
            listOf("Connecteurs | CCS - 50kW - 0/2 disponibles · CCS - 50kW - 1/2 disponibles · CCS - 50kW - 2/2 disponibles"),
            show(UlysAutoBornesDetailScreen(host.carContext, charging)))
        answer(200, """{"id":"a1","fuelPrices":["A","B","C"],"prestations":["P","Q"],"services":[]}""")
        // Fuel prices share one line while prestations get one text each; the empty services list
        // adds no row.
        assertEquals(listOf("Carburants | A · B · C", "Prestations | P | Q"), show(UlysAutoAiresDetailScreen(host.carContext, area)))
    }

    @Test
    fun parkingDescriptionCodesBecomeTextAndOthersStay() {
        fun description(code: String) = UlysPOIParkingDetail("p1", code, "telepeage", 10, true, "layer").getParkingDescription()
        assertEquals("Prendre un ticket à l’entrée, le badge télépéage sera détécté directement à la sortie du parking.", description("ticket_in_badge_out"))
        assertEquals("Accès par badge télépéage à l’entrée et à la sortie du parking.", description("badge_in_badge_out"))
        // A description that is not a known code is shown as it is.
        assertEquals("Accès libre", description("Accès libre"))
    }
}
