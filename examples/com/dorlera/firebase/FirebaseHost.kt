package com.dorlera.firebase

import android.content.ComponentName
import android.content.Intent
import com.google.android.gms.measurement.AppMeasurementService
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What Android does for Firebase at the app's start and Robolectric does not: it binds the manifest's
 * AppMeasurementService (Analytics' local service) when the app asks, and runs the manifest's FirebaseInitProvider,
 * which starts Firebase from the app's settings resources (res/values/firebase.xml). Call before the app starts.
 */
object FirebaseHost {
    @JvmStatic
    fun start() {
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isNotEmpty()) return
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(AppMeasurementService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AppMeasurementService::class.java),
            service.onBind(Intent("com.google.android.gms.measurement.START"))
        )
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.sii.asf.firebaseinitprovider")
    }
}
