package com.gardavio.autoroutes.ulys.auto

import android.location.Location
import android.util.Log

import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarLocation
import androidx.car.app.model.ItemList
import androidx.car.app.model.Metadata
import androidx.car.app.model.Place
import androidx.car.app.model.PlaceMarker
import androidx.car.app.model.k0_2
import androidx.car.app.model.l0_2
import androidx.car.app.model.m0_2
import androidx.car.app.model.n0_2
import androidx.car.app.model.r_2
import androidx.car.app.model.x0_2
import androidx.car.app.o_2
import androidx.car.app.x_2
import androidx.car.app.y_2
import androidx.core.graphics.drawable.IconCompat

import com.beust.klaxon.KlaxonException
import com.gardavio.autoroutes.ulys.R
import com.gardavio.autoroutes.ulys.auto.model.UlysPOIParking

import java.io.StringReader
import java.util.ArrayList

/**
 * Screen listing parkings near the car's position. While mPois is null (no answer yet, or a failed
 * parse) the template is built without an item list.
 */
class UlysAutoParkingScreen(carContext: o_2) : x_2(carContext),
    androidx.lifecycle.e_2 {
    private val fusedLocationClient = l5.e_2(carContext)
    private var mApiService: UlysAutoApiService = UlysAutoApiService()
    private var mPois: List<UlysPOIParking>? = null

    init {
        lifecycle.a(this)
    }

    private fun getIconByType(type: String): Int {
        return when (type) {
            "telepeage" -> R.drawable.ic_auto_parking_telepeage
            "covoiturage" -> R.drawable.ic_auto_parking_telepeage
            "multimodal" -> R.drawable.ic_auto_parking_telepeage
            else -> R.drawable.ic_auto_parking_telepeage
        }
    }

    private fun loadPois() {
        val fusedLocationClient = fusedLocationClient
        val lastLocationTask = fusedLocationClient.f()
        lastLocationTask.b { task ->
            handleLocationComplete(
                task
            )
        }
    }

    /**
     * Runs once with retry = true. If the first task gives no usable location, a second request is
     * made with retry = false, so there are at most two attempts. If both fail, mPois keeps its
     * old value.
     */
    private fun handleLocationComplete(task: y5.i_2<Location>, retry: Boolean = true) {

        if (task.i() && task.g() != null) {
            // The network call runs on the background executor. The parse below runs on the UI
            // executor, so mPois and invalidate() are only touched from that executor.
            val fetchPoi = e5.b_2.i({
                val parkingPOIs = mApiService.getParkings(
                    (task.g() as Location).latitude,
                    (task.g() as Location).longitude,
                    (task.g() as Location).bearing
                )
                e5.b_2.c(parkingPOIs)
            }, Executors.BACKGROUND_EXECUTOR)
            e5.b_2.k(fetchPoi, { result: String? ->
                val parkings: List<UlysPOIParking>? = try {
                    // A null response becomes an empty list, which shows an empty item list rather
                    // than the null state.
                    if (result == null) {
                        emptyList()
                    } else {
                        // Parse the JSON array and convert each element to a parking
                        val klaxon = v2.l_2()
                        val jsonArray = v2.l_2.e(klaxon, UlysPOIParking::class)
                            .a(StringReader(result)) as v2.f_2<*>
                        val parsed = ArrayList<UlysPOIParking>()
                        for (item in jsonArray) {
                            if (item is v2.g_2) {
                                parsed.add(
                                    klaxon.d(
                                        item,
                                        UlysPOIParking::class.java,
                                        UlysPOIParking::class
                                    ) as UlysPOIParking
                                )
                                continue
                            }
                            // A null element aborts the whole array. The exception is caught
                            // below, so every parking is dropped, not just this one.
                            if (item == null) {
                                throw KlaxonException("Couldn't convert $item")
                            }
                            parsed.add(
                                klaxon.c(UlysPOIParking::class.java, null)
                                    .b(v2.i_2(item, null, null, klaxon)) as UlysPOIParking
                            )
                        }
                        parsed
                    }
                } catch (e: Exception) {
                    // Any parse failure sets mPois to null, so the screen falls back to the
                    // no-list template.
                    Log.e("POI", e.message, e)
                    null
                }

                mPois = parkings
                // Rebuilds the template so onGetTemplate reads the new mPois.
                invalidate()
                e5.b_2.c(parkings)
            }, Executors.UI_EXECUTOR)
        } else if (retry) {
            val currentLocationTask = fusedLocationClient.e(102)
            currentLocationTask.b { task ->
                handleLocationComplete(
                    task,
                    false
                )
            }
        }
    }

    override fun onGetTemplate(): x0_2 {

        val carContext = carContext
        val listBuilder = l0_2()
        listBuilder.d(carContext.resources.getString(R.string.poi_parking_title))

        listBuilder.b(Action.BACK)
        listBuilder.a = true
        // Null and empty are different here: only null skips the item list.
        if (mPois == null) {
            listBuilder.b = true
            return listBuilder.a()
        } else {
            val carContext1 = carContext
            listBuilder.c(parkingsToItemList(mPois!!, carContext1))
        }
        return listBuilder.a()
    }

    private fun parkingsToItemList(parkings: List<UlysPOIParking>, carContext1: o_2): ItemList {
        val listBuilder = r_2()

        for (aire in parkings) {
            val placeBuilder = k0_2(
                CarLocation.create(
                    aire.latitude,
                    aire.longitude
                )
            )

            val placeMarkerBuilder = m0_2()

            val iconCompat = IconCompat.c(
                carContext1,
                getIconByType(aire.type)
            )
            m0.d_2.b.a(iconCompat)
            val carIcon = CarIcon(iconCompat, null, 1)
            m0.d_2.c.b(carIcon)
            placeMarkerBuilder.a = carIcon
            placeMarkerBuilder.b = 1

            placeBuilder.b = PlaceMarker(placeMarkerBuilder)

            val mapLocation = Place(placeBuilder)

            val metadataBuilder = androidx.car.app.model.y_2()
            metadataBuilder.a = mapLocation
            val metadata = Metadata(metadataBuilder)

            val rowBuilder = n0_2()
            rowBuilder.d(aire.name)

            // Uses the default locale, e.g. 12.34 gives "12.3 km", or "12,3 km" under a French
            // locale.
            rowBuilder.a(String.format("%.1f", aire.distanceKm) + " km")
            rowBuilder.g = metadata
            rowBuilder.h = true
            // aire is captured per iteration, so each row opens its own parking.
            rowBuilder.c { onPlaceClick(aire, carContext1) }

            listBuilder.a.add(rowBuilder.b())
        }
        return listBuilder.b()
    }

    private fun onPlaceClick(parking: UlysPOIParking, carContext1: o_2) {
        val screenManager = carContext1.b(y_2::class.java)
        screenManager.c(UlysAutoParkingDetailScreen(carContext1, parking))
    }

    override fun onCreate(owner: androidx.lifecycle.t_2) {

    }

    /**
     * Reloads on every start, so coming back from the detail screen fetches fresh results.
     */
    override fun onStart(owner: androidx.lifecycle.t_2) {
        loadPois()
    }

    override fun onResume(owner: androidx.lifecycle.t_2) {}

    override fun onPause(owner: androidx.lifecycle.t_2) {
    }

    override fun onStop(owner: androidx.lifecycle.t_2) {
    }

    override fun onDestroy(owner: androidx.lifecycle.t_2) {

    }

}
