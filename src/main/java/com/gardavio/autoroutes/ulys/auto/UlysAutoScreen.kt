/*
 * Shows the car app's home map screen: a place list template with three browsable rows that each
 * push the screen for areas, charging points or parkings. At construction it settles the
 * place-list limit from the host or from a resource and copies it into the companion's shared
 * maxListSize. The map is anchored on the car's position once one is known; until then, if fine
 * location is granted, each template build asks the fused location client for a fix, and a fix
 * stores it and invalidates the screen so the next build sets the anchor. onCreate must run before
 * the first template build, because that build logs an analytics event through the lateinit field
 * onCreate sets.
 */
package com.gardavio.autoroutes.ulys.auto

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.util.Log

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.ScreenManager
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarLocation
import androidx.car.app.model.ItemList
import androidx.car.app.model.Place
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.sii.asf.R
import com.gardavio.autoroutes.ulys.auto.model.UlysPOI

class UlysAutoScreen(carContext: CarContext) : Screen(carContext),
    DefaultLifecycleObserver {
    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(carContext)
    /**
     * Assigned in onCreate and read on every onGetTemplate call, which would throw if it ran
     * before onCreate.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Null until the first fix arrives and never cleared here, so once set, later builds reuse it
     * and stop asking for a location.
     */
    var location: Location? = null
    /**
     * Starts from the companion value (2 if no screen has set it yet), then init replaces it.
     */
    var listMaxSize = maxListSize

    init {
        lifecycle.addObserver(this)
        val carService = carContext.getCarService(ConstraintManager::class.java)
        // Ask the host for its place list limit, falling back to the bundled default
        val hostLimit: Int? = try {
            // The limit comes from the host, and RemoteException is the only failure caught; on it
            // hostLimit is null and the resource value is used.
            carService.getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_PLACE_LIST)
        } catch (e: RemoteException) {
            Log.w("CarApp", "Failed to retrieve list limit from the host, using defaults", e)
            null
        }
        listMaxSize = hostLimit ?: carContext.resources.getInteger(R.integer.content_limit_place_list)
        // Copying it into the companion keeps the limit after this instance is gone; each new
        // UlysAutoScreen overwrites it.
        maxListSize = listMaxSize
    }

    private fun onDisplayAires() {
        val screenManager = carContext.getCarService(ScreenManager::class.java)
        screenManager.push(UlysAutoAiresScreen(carContext))
    }

    private fun onDisplayBornes() {
        val screenManager = carContext.getCarService(ScreenManager::class.java)
        screenManager.push(UlysAutoBornesScreen(carContext))
    }

    private fun onDisplayParkings() {
        val screenManager = carContext.getCarService(ScreenManager::class.java)
        screenManager.push(UlysAutoParkingScreen(carContext))
    }

    override fun onCreate(owner: LifecycleOwner) {
        val app = FirebaseApp.getInstance()
        firebaseAnalytics = FirebaseAnalytics.getInstance(app.applicationContext)
    }

    override fun onDestroy(owner: LifecycleOwner) {
    }

    override fun onGetTemplate(): Template {
        val eventParams = Bundle()
        // Logged on every build, including rebuilds caused by invalidate, not once per visit.
        firebaseAnalytics.logEvent("view_cart", eventParams)

        // Rows are shown in the order they are added: areas, charging, parking.
        val builder = ItemList.Builder()

        val areaRowBuilder = Row.Builder()
        areaRowBuilder.setTitle(carContext.resources.getString(com.gardavio.autoroutes.ulys.R.string.tabbar_area_title))
        val areaIcon = IconCompat.createWithResource(
            carContext,
            com.gardavio.autoroutes.ulys.R.drawable.ic_auto_autoroute
        )
        val areaCarIcon = CarIcon.Builder(areaIcon).build()
        areaRowBuilder.setImage(areaCarIcon, Row.IMAGE_TYPE_ICON)
        areaRowBuilder.setBrowsable(true)
        areaRowBuilder.setOnClickListener { onDisplayAires() }
        builder.addItem(areaRowBuilder.build())

        val chargingRowBuilder = Row.Builder()
        chargingRowBuilder.setTitle(carContext.resources.getString(com.gardavio.autoroutes.ulys.R.string.tabbar_charging_title))
        val chargingIcon = IconCompat.createWithResource(
            carContext,
            com.gardavio.autoroutes.ulys.R.drawable.ic_auto_electrique
        )
        val chargingCarIcon = CarIcon.Builder(chargingIcon).build()
        chargingRowBuilder.setImage(chargingCarIcon, Row.IMAGE_TYPE_ICON)
        chargingRowBuilder.setBrowsable(true)
        chargingRowBuilder.setOnClickListener { onDisplayBornes() }
        builder.addItem(chargingRowBuilder.build())

        val parkingRowBuilder = Row.Builder()
        parkingRowBuilder.setTitle(carContext.resources.getString(com.gardavio.autoroutes.ulys.R.string.tabbar_parking_title))
        val parkingIcon = IconCompat.createWithResource(
            carContext,
            com.gardavio.autoroutes.ulys.R.drawable.ic_auto_stationnement
        )
        val parkingCarIcon = CarIcon.Builder(parkingIcon).build()
        parkingRowBuilder.setImage(parkingCarIcon, Row.IMAGE_TYPE_ICON)
        parkingRowBuilder.setBrowsable(true)
        parkingRowBuilder.setOnClickListener { onDisplayParkings() }
        builder.addItem(parkingRowBuilder.build())

        val templateBuilder = PlaceListMapTemplate.Builder()
        templateBuilder.setTitle("Ulys")
        templateBuilder.setHeaderAction(Action.APP_ICON)
        templateBuilder.setCurrentLocationEnabled(true)
        if (location != null) {
            val carLocation = CarLocation.create(location!!.latitude, location!!.longitude)
            val placeBuilder = Place.Builder(carLocation)
            templateBuilder.setAnchor(placeBuilder.build())
        } else if (carContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Every build while location is still null starts another request, so several can be
            // pending; each one that returns a fix sets location and invalidates again.
            val locationTask = fusedLocationClient.getCurrentLocation(
                Priority.PRIORITY_BALANCED_POWER_ACCURACY, null
            )
            // Running on the main thread keeps the write to location and the invalidate call on
            // the UI thread.
            locationTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD,
                { loc: Location? ->
                    // Without a fix (location off, no recent position) the template stays without anchor.
                    if (loc != null) {
                        location = loc
                        invalidate()
                    }
                })
        }
        templateBuilder.setItemList(builder.build())

        return templateBuilder.build()
    }

    override fun onStart(owner: LifecycleOwner) {
    }

    override fun onResume(owner: LifecycleOwner) {}

    override fun onPause(owner: LifecycleOwner) {
    }

    override fun onStop(owner: LifecycleOwner) {
    }

    companion object {
        var maxListSize = 2
        /**
         * Asks the host to navigate to any POI: latitude 45.5, longitude 4.8 and name Aire give
         * geo:0,0?q=45.5,4.8(Aire), with the target in the q query and name as its label.
         */
        fun onClickNavigate(place: UlysPOI, carContext: CarContext) {
            val lat = place.latitude
            val lng = place.longitude
            val name: String = place.name

            val intent = Intent(
                "androidx.car.app.action.NAVIGATE",
                Uri.parse("geo:0,0?q=$lat,$lng($name)")
            )
            carContext.startCarApp(intent)
        }
    }
}
