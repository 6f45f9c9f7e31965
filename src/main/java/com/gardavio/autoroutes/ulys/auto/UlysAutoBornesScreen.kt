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
import com.gardavio.autoroutes.ulys.auto.model.UlysPOICharging
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.Futures

import java.io.StringReader

/**
 * Lists charging points near the car's location. It observes its own lifecycle, so each onStart
 * reloads the location and the list.
 */
class UlysAutoBornesScreen(carContext: CarContext) : Screen(carContext), DefaultLifecycleObserver {

    /**
     * Null until a response has been handled, so onGetTemplate returns the early template until then.
     */
    private var mPois: List<UlysPOICharging>? = null
    /** Set when the last request failed, or its answer was null or did not parse: the empty list then says so. */
    private var mFailed = false
    private val fusedLocationClient: FusedLocationProviderClient
    private var mApiService: UlysAutoApiService

    init {
        lifecycle.addObserver(this)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(carContext)
        mApiService = UlysAutoApiService()
    }

    private fun chargingToItemList(pois: List<UlysPOICharging>, carContext: CarContext): ItemList {
        val builderItemList = ItemList.Builder()
        if (mFailed) builderItemList.setNoItemsMessage(carContext.resources.getString(R.string.poi_common_unavailable))
        pois.forEach { p ->
            val builderPlace =
                Place.Builder(CarLocation.create(p.latitude, p.longitude))
            val mark = PlaceMarker.Builder()
            val iconCompat = IconCompat.createWithResource(
                carContext,
                getIconByMaxPower(p.connectorMaxPower, p.isUlysElectricCompatible)
            )
            val icon = CarIcon.Builder(iconCompat).build()
            mark.setIcon(icon, PlaceMarker.TYPE_IMAGE)
            builderPlace.setMarker(mark.build())
            val place = builderPlace.build()

            val row = Row.Builder()
            row.setTitle(p.name)
            // Uses the default locale, so 12.34 shows as "12.3 km" or "12,3 km" depending on the
            // device.
            row.addText("${String.format("%.1f", p.distanceKm)} km")
            val metadata = Metadata.Builder()
            metadata.setPlace(place)
            row.setMetadata(metadata.build())
            row.setBrowsable(true)
            row.setOnClickListener {
                onPlaceClick(p, carContext)
            }
            builderItemList.addItem(row.build())
        }
        return builderItemList.build()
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
     * A failed or empty first lookup triggers exactly one retry through getCurrentLocation. The retry passes
     * requestCurrent = false, so a second failure stops here instead of looping, with an empty list that says so.
     */
    private fun handleLocationComplete(task: Task<Location>, requestCurrent: Boolean = true) {
        if (task.isSuccessful && task.result != null) {
            // The request runs on the background executor. The callback below runs on the UI
            // executor, so mPois and invalidate() are only touched there.
            val future = Futures.submitAsync({
                Futures.immediateFuture(
                    mApiService.getChargings(
                        task.result!!.latitude,
                        task.result!!.longitude,
                        task.result!!.bearing
                    )
                )
            }, Executors.BACKGROUND_EXECUTOR)
            // A failed request (timeout, I/O error) is logged and handled as a null body.
            val answer = Futures.catching(future, Exception::class.java, { e -> Log.e("POI", e.message, e); null }, Executors.UI_EXECUTOR)
            Futures.transformAsync(answer, { s: String? ->
                var list: List<UlysPOICharging>? = null
                try {
                    // A null body becomes an empty list, so the screen shows no rows instead of
                    // staying in the loading state.
                    list = if (s == null) {
                        emptyList()
                    } else {
                        // A null element throws, and the catch below leaves list null.
                        Klaxon().parseArray<UlysPOICharging>(StringReader(s))
                    }
                } catch (e: Exception) {
                    Log.e("POI", e.message, e)
                }
                // Without a parsed answer (failed request, error status, unparsable answer), a load or
                // reload shows an empty list that says the charging points are unavailable.
                mFailed = s == null || list == null
                mPois = list ?: emptyList()
                invalidate()
                Futures.immediateFuture(list)
            }, Executors.UI_EXECUTOR)
        } else if (requestCurrent) {
            fusedLocationClient.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
                .addOnCompleteListener { task: Task<Location> ->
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

    private fun loadPois() {
        fusedLocationClient.lastLocation
            .addOnCompleteListener { task: Task<Location> -> handleLocationComplete(task) }
    }

    /**
     * Opens a UlysAutoBornesDetailScreen for the tapped point through the service that carContext
     * returns.
     */
    private fun onPlaceClick(charging: UlysPOICharging, carContext: CarContext) {
        carContext.getCarService(ScreenManager::class.java).push(
            UlysAutoBornesDetailScreen(
                carContext,
                charging
            )
        )
    }

    // LifecycleObserver methods
    override fun onCreate(owner: LifecycleOwner) {}
    override fun onStart(owner: LifecycleOwner) {
        loadPois()
    }

    override fun onResume(owner: LifecycleOwner) {}
    override fun onPause(owner: LifecycleOwner) {}
    override fun onStop(owner: LifecycleOwner) {}
    override fun onDestroy(owner: LifecycleOwner) {}
    
    /**
     * Until mPois is set, only the title and back action are returned, in the loading state. The refresh
     * delegate is attached only once data exists. Refreshing repeats the location lookup and the
     * fetch.
     */
    override fun onGetTemplate(): Template {
        val tb = PlaceListMapTemplate.Builder()
        tb.setTitle(getCarContext().getResources().getString(R.string.poi_charging_title))
        tb.setHeaderAction(Action.BACK)
        tb.setCurrentLocationEnabled(true)
        if (mPois == null) {
            tb.setLoading(true)
            return tb.build()
        }
        tb.setItemList(chargingToItemList(mPois!!, carContext))
        tb.setOnContentRefreshListener {
            loadPois()
        }
        return tb.build()
    }
}
