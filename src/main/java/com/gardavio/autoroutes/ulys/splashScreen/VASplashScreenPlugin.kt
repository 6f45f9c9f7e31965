/*
 * Capacitor plugin that lets the web layer close the native splash screen. hide removes whatever
 * fragment sits in the splashScreenContainer view and settles the call. show always rejects,
 * because on Android the splash appears without being asked.
 */
package com.gardavio.autoroutes.ulys.splashScreen

import com.getcapacitor.NativePlugin
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.gardavio.autoroutes.ulys.R
import timber.log.Timber

@NativePlugin
class VASplashScreenPlugin
    : Plugin() {

    @PluginMethod
    fun show(call: PluginCall) {
        call.reject("This call is not needed for Android. The splash screen is launched automatically.")
    }

    @PluginMethod
    fun hide(call: PluginCall) {
        // Fragment transactions must run on the main thread, so the lookup, the removal and the
        // call's resolution all happen inside this runnable.
        activity.runOnUiThread {
            val tag = "SplashScreenFragment"
            val fragmentManager = activity.supportFragmentManager
            // The lookup goes by container id, so the tag string only feeds the log message below.
            val splashScreenFragment = fragmentManager.findFragmentById(R.id.splashScreenContainer)
            // A second hide finds the container empty and rejects instead of succeeding again.
            if (splashScreenFragment != null) {
                val transaction = fragmentManager.beginTransaction()
                transaction.remove(splashScreenFragment)
                // Unlike commit(), this does not throw if the activity has already saved its
                // state, but then the removal may not survive a state restore.
                transaction.commitAllowingStateLoss()
                Timber.i("SplashScreen hided successfully")
                call.success()
            } else {
                Timber.e("No fragment found by tag: '$tag'")
                call.reject("SplashScreen (Fragment) not found")
            }
        }
    }
}
