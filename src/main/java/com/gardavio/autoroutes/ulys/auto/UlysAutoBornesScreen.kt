package com.gardavio.autoroutes.ulys.auto

import android.location.Location
import android.util.Log

import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarLocation
import androidx.car.app.model.ItemList
import androidx.car.app.model.Metadata
import androidx.car.app.model.OnContentRefreshDelegateImpl
import androidx.car.app.model.Place
import androidx.car.app.model.PlaceMarker
import androidx.car.app.model.k0_2
import androidx.car.app.model.l0_2
import androidx.car.app.model.m0_2
import androidx.car.app.model.n0_2
import androidx.car.app.model.r_2
import androidx.car.app.model.x0_2
import androidx.car.app.model.y_2
import androidx.car.app.o_2
import androidx.car.app.x_2
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.e_2
import androidx.lifecycle.t_2

import com.beust.klaxon.KlaxonException
import com.gardavio.autoroutes.ulys.R
import com.gardavio.autoroutes.ulys.auto.model.UlysPOICharging

import java.io.StringReader
import java.util.ArrayList

/**
 * Lists charging points near the car's location. It observes its own lifecycle, so each onStart
 * reloads the location and the list.
 */
class UlysAutoBornesScreen(carContext: o_2) : x_2(carContext), e_2 {

    /**
     * Null until a response has been handled. A response that fails to parse also leaves it null,
     * so onGetTemplate keeps returning the early template.
     */
    private var mPois: List<UlysPOICharging>? = null
    private val fusedLocationClient: r5.b_2
    private var mApiService: UlysAutoApiService

    init {
        lifecycle.a(this)
        fusedLocationClient = l5.e_2(carContext)
        mApiService = UlysAutoApiService()
    }

    private fun chargingToItemList(pois: List<UlysPOICharging>, carContext: o_2): ItemList {
        val builderItemList = r_2()
        pois.forEach { p ->
            val builderPlace =
                k0_2(CarLocation.create(p.latitude, p.longitude))
            val mark = m0_2()
            val iconCompat = IconCompat.c(
                carContext,
                getIconByMaxPower(p.connectorMaxPower, p.isUlysElectricCompatible)
            )
            m0.d_2.b.a(iconCompat)
            val icon = CarIcon(iconCompat, null, 1)
            m0.d_2.c.b(icon)
            mark.a = icon
            mark.b = 1
            builderPlace.b = PlaceMarker(mark)
            val place = Place(builderPlace)

            val row = n0_2()
            row.d(p.name)
            // Uses the default locale, so 12.34 shows as "12.3 km" or "12,3 km" depending on the
            // device.
            row.a("${String.format("%.1f", p.distanceKm)} km")
            val metadata = y_2()
            metadata.a = place
            row.g = Metadata(metadata)
            row.h = true
            row.c {
                onPlaceClick(p, carContext)
            }
            builderItemList.a.add(row.b())
        }
        return builderItemList.b()
    }

    private fun getIconByMaxPower(
        maxPower: Double,
        isUlysElectricCompatible: Boolean
    ): Int {
        // The ranges share their end points and the first match wins. So 30.0 gives the rapide
        // icon, 16.0 acceleree, 5.0 semi_acceleree and 2.0 normale. Values below 2.0 fall through
        // to else, which picks the same icon as 2.0..5.0.
        return when (maxPower) {
            in 30.0..Double.MAX_VALUE -> if (isUlysElectricCompatible) R.drawable.ic_auto_borne_rapide_ulys else R.drawable.ic_auto_borne_rapide
            in 16.0..30.0 -> if (isUlysElectricCompatible) R.drawable.ic_auto_borne_acceleree_ulys else R.drawable.ic_auto_borne_acceleree
            in 5.0..16.0 -> if (isUlysElectricCompatible) R.drawable.ic_auto_borne_semi_acceleree_ulys else R.drawable.ic_auto_borne_semi_acceleree
            in 2.0..5.0 -> if (isUlysElectricCompatible) R.drawable.ic_auto_borne_normale_ulys else R.drawable.ic_auto_borne_normale
            else -> if (isUlysElectricCompatible) R.drawable.ic_auto_borne_normale_ulys else R.drawable.ic_auto_borne_normale
        }
    }

    /**
     * A failed or empty first lookup triggers exactly one retry through e(102). The retry passes
     * requestCurrent = false, so a second failure stops here instead of looping.
     */
    private fun handleLocationComplete(task: y5.i_2<Location>, requestCurrent: Boolean = true) {
        if (task.i() && task.g() != null) {
            // The request runs on the background executor. The callback below runs on the UI
            // executor, so mPois and invalidate() are only touched there.
            val future = e5.b_2.i({
                e5.b_2.c(
                    mApiService.getChargings(
                        task.g()!!.latitude,
                        task.g()!!.longitude,
                        task.g()!!.bearing
                    )
                )
            }, Executors.BACKGROUND_EXECUTOR)
            e5.b_2.k(future, { s: String? ->
                var list: List<UlysPOICharging>? = null
                try {
                    // A null body becomes an empty list, so the screen shows no rows instead of
                    // staying in the loading state.
                    list = if (s == null) {
                        emptyList()
                    } else {
                        val klaxon = v2.l_2()
                        val array = v2.l_2.e(klaxon, UlysPOICharging::class).a(StringReader(s)) as v2.f_2<*>
                        val parsed = ArrayList<Any?>()
                        // v2.g_2 elements are converted directly and other non-null elements go
                        // through the generic path. A null element throws, and the catch below
                        // leaves list null.
                        for (element in array) {
                            if (element is v2.g_2) {
                                parsed.add(
                                    klaxon.d(
                                        element,
                                        UlysPOICharging::class.java,
                                        UlysPOICharging::class
                                    ) as UlysPOICharging
                                )
                                continue
                            }
                            if (element == null) {
                                throw KlaxonException("Couldn't convert $element")
                            }
                            parsed.add(
                                klaxon.c(UlysPOICharging::class.java, null)
                                    .b(v2.i_2(element, null, null, klaxon))
                            )
                        }
                        parsed as List<UlysPOICharging>
                    }
                } catch (e: Exception) {
                    Log.e("POI", e.message, e)
                }
                // Set even when list is null, so a failed reload replaces the shown rows with the
                // early template.
                mPois = list
                invalidate()
                e5.b_2.c(list)
            }, Executors.UI_EXECUTOR)
        } else if (requestCurrent) {
            // 102: balanced power accuracy
            (fusedLocationClient as l5.e_2).e(102)
                .b { task: y5.i_2<Location> ->
                    handleLocationComplete(
                        task,
                        false
                    )
                }
        }
    }

    private fun loadPois() {
        (fusedLocationClient as l5.e_2).f()
            .b { task: y5.i_2<Location> -> handleLocationComplete(task) }
    }

    /**
     * Opens a UlysAutoBornesDetailScreen for the tapped point through the service that carContext
     * returns.
     */
    private fun onPlaceClick(charging: UlysPOICharging, carContext: o_2) {
        (carContext.b(androidx.car.app.y_2::class.java) as androidx.car.app.y_2).c(
            UlysAutoBornesDetailScreen(
                carContext,
                charging
            )
        )
    }

    // LifecycleObserver methods
    override fun onCreate(owner: t_2) {}
    override fun onStart(owner: t_2) {
        loadPois()
    }

    override fun onResume(owner: t_2) {}
    override fun onPause(owner: t_2) {}
    override fun onStop(owner: t_2) {}
    override fun onDestroy(owner: t_2) {}
    
    /**
     * Until mPois is set, only the title and back action are returned, with tb.b set. The refresh
     * delegate is attached only once data exists. Refreshing repeats the location lookup and the
     * fetch.
     */
    override fun onGetTemplate(): x0_2 {
        val tb = l0_2()
        tb.d(getCarContext().getResources().getString(R.string.poi_charging_title))
        tb.b(Action.BACK)
        tb.a = true
        if (mPois == null) {
            tb.b = true
            return tb.a()
        }
        tb.c(chargingToItemList(mPois!!, carContext))
        tb.g = OnContentRefreshDelegateImpl.create {
            loadPois()
        }
        return tb.a()
    }
}
