/*
 * Starts the car app: the host validator decides which hosts may bind, and each session builds its
 * screen stack from whether fine location permission is granted. With permission, the main POI
 * screen is the only screen; without it, the main screen is pushed first and a permission screen
 * is returned on top of it.
 */
package com.gardavio.autoroutes.ulys.auto

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

import androidx.car.app.CarAppService
import androidx.car.app.Screen
import androidx.car.app.ScreenManager
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

import com.sii.asf.R

class UlysAutoAppService : CarAppService() {
    override fun createHostValidator(): HostValidator {
        // Debuggable builds accept any host
        return if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            // Release builds accept only the hosts listed in the allowlist array resource.
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(R.array.hosts_allowlist_sample)
                .build()
        }
    }

    override fun onCreateSession(): Session {
        return object : Session() {
            override fun onCreateScreen(intent: Intent): Screen {
                if (carContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    return UlysAutoScreen(carContext)
                } else {
                    // The main screen waits below the permission screen until the stack is popped to it
                    val screenManager = carContext.getCarService(ScreenManager::class.java)
                    screenManager.push(UlysAutoScreen(carContext))

                    // The lambda passed in pops the stack back to the main screen when the
                    // permission screen invokes it.
                    return RequestPermissionScreen(carContext) { screenManager.popToRoot() }

                }
            }
        }
    }
}
