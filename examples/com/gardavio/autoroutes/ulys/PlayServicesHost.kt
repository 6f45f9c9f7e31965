/*
 * Prepares the Robolectric application before launch. It registers a live AppMeasurementService
 * binder for the START intent, marks the in-app review bind action unbindable, and adds a logging
 * handler for uncaught exceptions. AppHarness.start() calls it before building the activity.
 */
package com.gardavio.autoroutes.ulys

import android.content.ComponentName
import android.content.Intent
import android.util.Log
import com.google.android.gms.measurement.AppMeasurementService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What a device without Google Play does for the app's Google libraries, and Robolectric does not: it binds the
 * manifest's AppMeasurementService (Analytics' local service) when Analytics asks; it has no Play Store, so binding
 * to the Play Store's review service fails; and its last handler for uncaught exceptions (which Crashlytics' handler
 * hands a crash on to) logs the crash. Call before the app starts.
 */
object PlayServicesHost {
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        val component = ComponentName(application, AppMeasurementService::class.java)
        val intent = Intent("com.google.android.gms.measurement.START").setComponent(component)
        val service = Robolectric.setupService(AppMeasurementService::class.java)
        // The service is set up for real, and its onBind result is what bindService returns for
        // this exact intent and component.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))
        shadowOf(application).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE")
        // An existing default handler is kept; the slot is filled only when empty.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { thread, e -> Log.e("AndroidRuntime", "FATAL EXCEPTION: ${thread.name}", e) }
        }
    }
}
