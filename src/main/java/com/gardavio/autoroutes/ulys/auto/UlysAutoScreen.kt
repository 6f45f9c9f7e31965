package com.gardavio.autoroutes.ulys.auto

import android.Manifest
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.util.Log

import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarLocation
import androidx.car.app.model.Place
import androidx.car.app.model.k0_2
import androidx.car.app.model.l0_2
import androidx.car.app.model.n0_2
import androidx.car.app.model.r_2
import androidx.car.app.model.x0_2
import androidx.car.app.o_2
import androidx.car.app.q_2
import androidx.car.app.s_2
import androidx.car.app.x_2
import androidx.car.app.y_2
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.t_2

import com.google.android.gms.internal.measurement.b1_2
import com.google.android.gms.internal.measurement.h1_2
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.AnalyticsKt
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.sii.asf.R
import com.gardavio.autoroutes.ulys.auto.model.UlysPOI

import y5.k_2

/**
 * Root screen with one row each for aires, charging points and parkings. Each row pushes its own
 * screen.
 */
class UlysAutoScreen(carContext: o_2) : x_2(carContext),
    androidx.lifecycle.e_2 {
    private val fusedLocationClient = l5.e_2(carContext)
    /**
     * Set in onCreate. onGetTemplate reads it, so calling it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    var location: Location? = null
    var listMaxSize = maxListSize

    init {
        lifecycle.a(this)
        val carService = carContext.b(androidx.car.app.constraints.b_2::class.java)
        // Ask the host for its place list limit, falling back to the bundled default
        val hostLimit: Int? = try {
            val hostDispatcher: s_2 = carService.b
            androidx.car.app.utils.g_2.e(
                "getContentLimit",
                q_2(
                    hostDispatcher,
                    "constraints",
                    "getContentLimit",
                    androidx.car.app.constraints.a_2(),
                    0
                )
            ) as Int?
        } catch (e: RemoteException) {
            Log.w("CarApp", "Failed to retrieve list limit from the host, using defaults", e)
            null
        }
        listMaxSize = hostLimit ?: carService.a.resources.getInteger(R.integer.content_limit_place_list)
        // The companion value stays at 2 until the first UlysAutoScreen is built. Every later
        // construction overwrites it for all readers.
        maxListSize = listMaxSize
    }

    private fun onDisplayAires() {
        val screenManager = carContext.b(y_2::class.java)
        val carContext1 = carContext
        screenManager.c(UlysAutoAiresScreen(carContext1))
    }

    private fun onDisplayBornes() {
        val screenManager = carContext.b(y_2::class.java)
        val carContext1 = carContext
        screenManager.c(UlysAutoBornesScreen(carContext1))
    }

    private fun onDisplayParkings() {
        val screenManager = carContext.b(y_2::class.java)
        val carContext1 = carContext
        screenManager.c(UlysAutoParkingScreen(carContext1))
    }

    override fun onCreate(owner: androidx.lifecycle.t_2) {
        if (AnalyticsKt.a == null) {
            synchronized(AnalyticsKt.b) {
                // Checked again inside the lock so two threads racing past the outer check create
                // only one instance.
                if (AnalyticsKt.a == null) {
                    val app = FirebaseApp.b()
                    app.a()
                    AnalyticsKt.a = FirebaseAnalytics.getInstance(app.a)
                }
            }
        }
        firebaseAnalytics = AnalyticsKt.a!!
    }

    override fun onDestroy(owner: androidx.lifecycle.t_2) {
    }

    override fun onGetTemplate(): x0_2 {
        val eventParams: Bundle = ParametersBuilder().a
        val measurement: h1_2 = firebaseAnalytics.a
        // Logged on every template build, so each invalidate() logs the event again.
        measurement.b(b1_2(measurement, null, "view_cart", eventParams, false))

        val builder = r_2()
        val iconConstraints = m0.d_2.b

        val areaRowBuilder = n0_2()
        areaRowBuilder.d(carContext.resources.getString(com.gardavio.autoroutes.ulys.R.string.tabbar_area_title))
        val areaIcon = IconCompat.c(
            carContext,
            com.gardavio.autoroutes.ulys.R.drawable.ic_auto_autoroute
        )
        iconConstraints.a(areaIcon)
        val areaCarIcon = CarIcon(areaIcon, null, 1)
        iconConstraints.b(areaCarIcon)
        areaRowBuilder.c = areaCarIcon
        areaRowBuilder.i = 4
        areaRowBuilder.h = true
        areaRowBuilder.c { onDisplayAires() }
        builder.a.add(areaRowBuilder.b())

        val chargingRowBuilder = n0_2()
        chargingRowBuilder.d(carContext.resources.getString(com.gardavio.autoroutes.ulys.R.string.tabbar_charging_title))
        val chargingIcon = IconCompat.c(
            carContext,
            com.gardavio.autoroutes.ulys.R.drawable.ic_auto_electrique
        )
        iconConstraints.a(chargingIcon)
        val chargingCarIcon = CarIcon(chargingIcon, null, 1)
        iconConstraints.b(chargingCarIcon)
        chargingRowBuilder.c = chargingCarIcon
        chargingRowBuilder.i = 4
        chargingRowBuilder.h = true
        chargingRowBuilder.c { onDisplayBornes() }
        builder.a.add(chargingRowBuilder.b())

        val parkingRowBuilder = n0_2()
        parkingRowBuilder.d(carContext.resources.getString(com.gardavio.autoroutes.ulys.R.string.tabbar_parking_title))
        val parkingIcon = IconCompat.c(
            carContext,
            com.gardavio.autoroutes.ulys.R.drawable.ic_auto_stationnement
        )
        iconConstraints.a(parkingIcon)
        val parkingCarIcon = CarIcon(parkingIcon, null, 1)
        iconConstraints.b(parkingCarIcon)
        parkingRowBuilder.c = parkingCarIcon
        parkingRowBuilder.i = 4
        parkingRowBuilder.h = true
        parkingRowBuilder.c { onDisplayParkings() }
        builder.a.add(parkingRowBuilder.b())

        val templateBuilder = l0_2()
        templateBuilder.d("Ulys")
        templateBuilder.b(Action.APP_ICON)
        templateBuilder.a = true
        // Once a location is stored, the template carries it and no further location request is
        // made.
        if (location != null) {
            val carLocation = CarLocation.create(location!!.latitude, location!!.longitude)
            val placeBuilder = k0_2(carLocation)
            templateBuilder.f = Place(placeBuilder)
        } else if (carContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
            val fusedLocationClient = fusedLocationClient
            val locationTask = fusedLocationClient.e(
                102
            )
            locationTask.d(k_2.a,
                { loc: Location ->
                    location = loc
                    // The rebuild after invalidate() takes the branch above, so the callback does
                    // not cause another request.
                    invalidate()
                })
        }
        templateBuilder.c(builder.b())

        return templateBuilder.a()
    }

    override fun onStart(owner: androidx.lifecycle.t_2) {
    }

    override fun onResume(owner: androidx.lifecycle.t_2) {}

    override fun onPause(owner: androidx.lifecycle.t_2) {
    }

    override fun onStop(owner: androidx.lifecycle.t_2) {
    }

    companion object {
        /**
         * Default used until a host or resource limit has been read in init.
         */
        var maxListSize = 2
        fun onClickNavigate(place: UlysPOI, carContext: o_2) {
            val lat = place.latitude
            val lng = place.longitude
            val name: String = place.name

            // With 0,0 the q parameter gives the target, e.g. lat 45.1, lng 5.7, name "Aire" gives
            // "geo:0,0?q=45.1,5.7(Aire)".
            val intent = Intent(
                "androidx.car.app.action.NAVIGATE",
                Uri.parse("geo:0,0?q=$lat,$lng($name)")
            )
            val startCarAppCall = androidx.car.app.b_2(3, intent)
            val hostDispatcher: s_2 = carContext.b
            androidx.car.app.utils.g_2.d(
                "startCarApp",
                q_2(hostDispatcher, "car", "startCarApp", startCarAppCall, 1)
            )
        }
    }
}
