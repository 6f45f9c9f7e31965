/*
 * Shows one message with a single grant button. Tapping it asks the car context for fine location,
 * and the answer arrives later in a callback, which is the only place onGranted is called. A
 * denial or a dismissed request leaves the screen as it is, so the user can tap again.
 */
package com.gardavio.autoroutes.ulys.auto

import android.Manifest

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.ParkedOnlyOnClickListener
import androidx.car.app.model.Template

import com.gardavio.autoroutes.ulys.R

/**
 * Asks the host for fine location, which the screens need to find what is around the car. Calls
 * onGranted once the user has granted it.
 */
class RequestPermissionScreen(carContext: CarContext, private val onGranted: () -> Unit) : Screen(carContext) {

    override fun onGetTemplate(): Template {
        // createCustom takes the normal colour and then the dark-mode colour, so car_primary shows
        // normally and car_secondary in dark mode.
        val grant = Action.Builder()
            .setTitle(carContext.resources.getString(R.string.auto_permission_grant))
            .setBackgroundColor(CarColor.createCustom(
                carContext.resources.getColor(R.color.car_primary, null),
                carContext.resources.getColor(R.color.car_secondary, null)))
            // The user answers on the phone, so the request is only made while parked
            .setOnClickListener(ParkedOnlyOnClickListener.create { requestLocation() })
            .build()

        return MessageTemplate.Builder(carContext.resources.getString(R.string.auto_permission_message))
            .setTitle(carContext.resources.getString(R.string.auto_permission_title))
            .setHeaderAction(Action.APP_ICON)
            .addAction(grant)
            .build()
    }

    private fun requestLocation() {
        // The second callback argument, the rejected permissions, is ignored: a denial just leaves
        // this screen up for another try.
        carContext.requestPermissions(listOf(Manifest.permission.ACCESS_FINE_LOCATION)) { granted, _ ->
            if (Manifest.permission.ACCESS_FINE_LOCATION in granted) {
                onGranted()
            }
        }
    }
}
