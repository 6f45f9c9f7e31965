/*
 * Lists areas near the car's position. Each start reads the last known location; if that fails or
 * is null, it asks once for the current location. With a position, it sends latitude, longitude
 * and bearing to getAreas on the background executor and parses the JSON array on the UI executor.
 * It stores the result in mPois and mFailed, then invalidates. onGetTemplate shows loading while
 * mPois is null and otherwise a list where every row carries a map place and opens the detail
 * screen for its area.
 */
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
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Metadata
import androidx.car.app.model.Place
import androidx.car.app.model.PlaceMarker
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.beust.klaxon.Klaxon
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.AsyncCallable
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.Futures
import com.gardavio.autoroutes.ulys.R
import com.gardavio.autoroutes.ulys.auto.model.UlysPOIArea
import java.io.StringReader

class UlysAutoAiresScreen(carContext: CarContext): Screen(carContext), DefaultLifecycleObserver {

    /**
     * Obtained once from carContext and used for both lastLocation and the getCurrentLocation
     * retry.
     */
    private val fusedLocationClient: FusedLocationProviderClient;
    private var mApiService : UlysAutoApiService;

    /**
     * Null only before the first handled answer; afterwards every path sets it non-null, an empty
     * list on failure, so the loading state appears only on the first load.
     */
    private var mPois: List<UlysPOIArea>? = null
    // Set when the last request failed, or its answer was null or did not parse: the empty list then says so.
    private var mFailed = false

    init {
        lifecycle.addObserver(this);
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(carContext);
        this.mApiService = UlysAutoApiService();
    }

    override fun onCreate(owner: LifecycleOwner) {

    }

    override fun onResume(owner: LifecycleOwner) {

    }

    override fun onPause(owner: LifecycleOwner) {

    }

    override fun onStop(owner: LifecycleOwner) {

    }

    override fun onDestroy(owner: LifecycleOwner) {

    }

    override fun onStart(owner: LifecycleOwner) {
        this.loadPois();
    }

    /**
     * lastLocation can succeed with a null result when no fix is cached. handleLocationComplete
     * treats that as a failure, and retry = true allows the one fallback request.
     */
    private fun loadPois() {
        this.fusedLocationClient.lastLocation.addOnCompleteListener {    task ->
            this.handleLocationComplete(task, true)
        }
    }

    override fun onGetTemplate(): Template {
        val listBuilder = ListTemplate.Builder();

        listBuilder
            .setTitle(carContext.resources.getString(R.string.poi_area_title))
            .setHeaderAction(Action.BACK)

        // mPois stays null until a response is handled, which shows the loading state.
        if (this.mPois == null) {
            listBuilder.setLoading(true)

            return listBuilder.build();
        }

        // The non-null assertion holds because the null case returned above.
        listBuilder.setSingleList(this.areasToItemList(this.mPois!!, carContext))
        return listBuilder.build()
    }

    // Without a known location, asks once for the current location when retry is set.
    private fun handleLocationComplete(task: Task<Location>, retry: Boolean) {
        // result is read only after isSuccessful, and null is checked too, since a successful task
        // may carry no location.
        if (task.isSuccessful && task.result != null) {
            val areasFuture = Futures.submitAsync(AsyncCallable {
                Futures.immediateFuture(
                    mApiService.getAreas(task.result!!.latitude, task.result!!.longitude, task.result!!.bearing)
                )
            }, Executors.BACKGROUND_EXECUTOR)

            // A failed request (timeout, I/O error) is logged and handled as a null response.
            val answerFuture = Futures.catching(areasFuture, Exception::class.java, { e -> Log.e("POI", e.message, e); null }, Executors.UI_EXECUTOR)

            Futures.transformAsync(answerFuture, AsyncFunction { response: String? ->
                var areas: List<UlysPOIArea>? = null
                try {
                    // A null response becomes an empty list with mFailed set. A successful answer
                    // with zero areas gives an empty list with mFailed clear. If parseArray
                    // returns null or throws, areas stays null.
                    areas = if (response != null) Klaxon().parseArray<UlysPOIArea>(StringReader(response)) else emptyList()
                } catch (e: Exception) {
                    Log.e("POI", e.message, e)
                }

                // Without a parsed answer (failed request, error status, unparsable answer) the empty
                // list says the areas are unavailable.
                this.mFailed = response == null || areas == null
                // Every path that sets mFailed leaves mPois empty. The no-items message therefore
                // only appears with an empty list.
                this.mPois = areas ?: emptyList()

                invalidate();

                Futures.immediateFuture(areas)
            }, Executors.UI_EXECUTOR);
        } else {
            // The retry passes retry = false, so at most one getCurrentLocation request follows a
            // failed lastLocation. If that request also fails, the list is empty and says so.
            if (retry) {
                // No cancellation token is passed, so this request is not cancelled when the
                // screen stops.
                val newTask: Task<Location> = fusedLocationClient.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
                newTask.addOnCompleteListener { completedTask -> this.handleLocationComplete(completedTask, false) }
            } else {
                this.mFailed = true
                this.mPois = emptyList()
                invalidate()
            }
        }
    }

    private fun areasToItemList(pois: List<UlysPOIArea>, carContext: CarContext): ItemList {
        val itemListBuilder = ItemList.Builder()
        // Whenever mFailed is set, pois is empty, so this message is what the empty list carries.
        if (mFailed) itemListBuilder.setNoItemsMessage(carContext.resources.getString(R.string.poi_common_unavailable))
        for (poi in pois) {
            val placeBuilder = Place.Builder(CarLocation.create(poi.latitude, poi.longitude))
            val markerBuilder = PlaceMarker.Builder()
            markerBuilder.setIcon(
                CarIcon.Builder(
                    IconCompat.createWithResource(
                        carContext,
                        this.getIconByType(poi.isService)
                    )
                ).build(),
                PlaceMarker.TYPE_IMAGE
            )
            placeBuilder.setMarker(markerBuilder.build())
            val place = placeBuilder.build()
            val rowBuilder = Row.Builder()
            rowBuilder.setTitle(poi.name)
            // Formats the distance to one decimal with the default locale, for example 12.06 gives
            // "12.1 km - " followed by the description; some locales use a comma as the separator.
            rowBuilder.addText(
                String.format(
                    "%.1f",
                    poi.distanceKm
                ) + " km - " + poi.description
            )
            // Attaches the area's coordinates and its service or rest marker to the row.
            rowBuilder.setMetadata(Metadata.Builder().setPlace(place).build())
            // Marks the row as leading to another screen, which matches the push in onPlaceClick.
            rowBuilder.setBrowsable(true)
            rowBuilder.setOnClickListener {
                this.onPlaceClick(poi, carContext)
            }
            itemListBuilder.addItem(rowBuilder.build())
        }
        return itemListBuilder.build()
    }
    private fun getIconByType(isService: Boolean): Int {
        // A true isService picks the service icon; any other area gets the rest icon.
        return if (isService) R.drawable.ic_auto_aire_service else R.drawable.ic_auto_aire_repos
    }

    private fun onPlaceClick(poi: UlysPOIArea, carContext: CarContext) {
        // The pushed screen gets the list's UlysPOIArea and fetches its own detail when it starts.
        carContext.getCarService(ScreenManager::class.java).push(UlysAutoAiresDetailScreen(carContext, poi));
    }
}
