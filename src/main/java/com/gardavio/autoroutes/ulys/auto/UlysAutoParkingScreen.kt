package com.gardavio.autoroutes.ulys.auto

import android.location.Location
import android.util.Log

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.ScreenManager
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarLocation
import androidx.car.app.model.ItemList
import androidx.car.app.model.Metadata
import androidx.car.app.model.Place
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.PlaceMarker
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.beust.klaxon.Klaxon
import com.gardavio.autoroutes.ulys.R
import com.gardavio.autoroutes.ulys.auto.model.UlysPOIParking
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.Futures

import java.io.StringReader

/**
 * Screen listing parkings near the car's position. While mPois is null (no answer yet) the template
 * is built without an item list.
 */
class UlysAutoParkingScreen(carContext: CarContext) : Screen(carContext),
    DefaultLifecycleObserver {
    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(carContext)
    private var mApiService: UlysAutoApiService = UlysAutoApiService()
    private var mPois: List<UlysPOIParking>? = null
    // Set when the last request failed, or its answer was null or did not parse: the empty list then says so.
    private var mFailed = false

    init {
        lifecycle.addObserver(this)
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
        val lastLocationTask = fusedLocationClient.lastLocation
        lastLocationTask.addOnCompleteListener { task ->
            handleLocationComplete(
                task
            )
        }
    }

    /**
     * Runs once with retry = true. If the first task gives no usable location, a second request is
     * made with retry = false, so there are at most two attempts. If both fail, the list is empty
     * and says so.
     */
    private fun handleLocationComplete(task: Task<Location>, retry: Boolean = true) {

        if (task.isSuccessful && task.result != null) {
            // The network call runs on the background executor. The parse below runs on the UI
            // executor, so mPois and invalidate() are only touched from that executor.
            val fetchPoi = Futures.submitAsync({
                val parkingPOIs = mApiService.getParkings(
                    task.result.latitude,
                    task.result.longitude,
                    task.result.bearing
                )
                Futures.immediateFuture(parkingPOIs)
            }, Executors.BACKGROUND_EXECUTOR)
            // A failed request (timeout, I/O error) is logged and handled as a null response.
            val answer = Futures.catching(fetchPoi, Exception::class.java, { e -> Log.e("POI", e.message, e); null }, Executors.UI_EXECUTOR)
            Futures.transformAsync(answer, { result: String? ->
                val parkings: List<UlysPOIParking>? = try {
                    // A null response becomes an empty list, which shows an empty item list rather
                    // than the null state.
                    if (result == null) {
                        emptyList()
                    } else {
                        // Parse the JSON array and convert each element to a parking. A null
                        // element aborts the whole array. The exception is caught below, so every
                        // parking is dropped, not just this one.
                        Klaxon().parseArray<UlysPOIParking>(StringReader(result))
                    }
                } catch (e: Exception) {
                    Log.e("POI", e.message, e)
                    null
                }

                // Without a parsed answer (failed request, error status, unparsable answer) the empty
                // list says the parkings are unavailable.
                mFailed = result == null || parkings == null
                mPois = parkings ?: emptyList()
                // Rebuilds the template so onGetTemplate reads the new mPois.
                invalidate()
                Futures.immediateFuture(parkings)
            }, Executors.UI_EXECUTOR)
        } else if (retry) {
            val currentLocationTask = fusedLocationClient.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
            currentLocationTask.addOnCompleteListener { task ->
                handleLocationComplete(
                    task,
                    false
                )
            }
        } else {
            mFailed = true
            mPois = emptyList()
            invalidate()
        }
    }

    override fun onGetTemplate(): Template {

        val listBuilder = PlaceListMapTemplate.Builder()
        listBuilder.setTitle(carContext.resources.getString(R.string.poi_parking_title))

        listBuilder.setHeaderAction(Action.BACK)
        listBuilder.setCurrentLocationEnabled(true)
        // Null and empty are different here: only null skips the item list.
        if (mPois == null) {
            listBuilder.setLoading(true)
            return listBuilder.build()
        } else {
            listBuilder.setItemList(parkingsToItemList(mPois!!, carContext))
        }
        return listBuilder.build()
    }

    private fun parkingsToItemList(parkings: List<UlysPOIParking>, carContext: CarContext): ItemList {
        val listBuilder = ItemList.Builder()
        if (mFailed) listBuilder.setNoItemsMessage(carContext.resources.getString(R.string.poi_common_unavailable))

        for (parking in parkings) {
            val placeBuilder = Place.Builder(
                CarLocation.create(
                    parking.latitude,
                    parking.longitude
                )
            )

            val placeMarkerBuilder = PlaceMarker.Builder()

            val iconCompat = IconCompat.createWithResource(
                carContext,
                getIconByType(parking.type)
            )
            val carIcon = CarIcon.Builder(iconCompat).build()
            placeMarkerBuilder.setIcon(carIcon, PlaceMarker.TYPE_IMAGE)

            placeBuilder.setMarker(placeMarkerBuilder.build())

            val mapLocation = placeBuilder.build()

            val metadataBuilder = Metadata.Builder()
            metadataBuilder.setPlace(mapLocation)
            val metadata = metadataBuilder.build()

            val rowBuilder = Row.Builder()
            rowBuilder.setTitle(parking.name)

            // Uses the default locale, e.g. 12.34 gives "12.3 km", or "12,3 km" under a French
            // locale.
            rowBuilder.addText(String.format("%.1f", parking.distanceKm) + " km")
            rowBuilder.setMetadata(metadata)
            rowBuilder.setBrowsable(true)
            // parking is captured per iteration, so each row opens its own parking.
            rowBuilder.setOnClickListener { onPlaceClick(parking, carContext) }

            listBuilder.addItem(rowBuilder.build())
        }
        return listBuilder.build()
    }

    private fun onPlaceClick(parking: UlysPOIParking, carContext: CarContext) {
        val screenManager = carContext.getCarService(ScreenManager::class.java)
        screenManager.push(UlysAutoParkingDetailScreen(carContext, parking))
    }

    override fun onCreate(owner: LifecycleOwner) {

    }

    /**
     * Reloads on every start, so coming back from the detail screen fetches fresh results.
     */
    override fun onStart(owner: LifecycleOwner) {
        loadPois()
    }

    override fun onResume(owner: LifecycleOwner) {}

    override fun onPause(owner: LifecycleOwner) {
    }

    override fun onStop(owner: LifecycleOwner) {
    }

    override fun onDestroy(owner: LifecycleOwner) {

    }

}
