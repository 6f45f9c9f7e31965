package com.gardavio.autoroutes.ulys.splashScreen

import com.getcapacitor.NativePlugin
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.Splash
import com.gardavio.autoroutes.ulys.R
import j.a.a

@NativePlugin
class VASplashScreenPlugin
    : Plugin() {

    @PluginMethod
    fun show(call: PluginCall) {
        // Rejecting means a JavaScript caller awaiting show() gets an error instead of a silent
        // no-op.
        call.reject("This call is not needed for Android. The splash screen is launched automatically.")
    }

    @PluginMethod
    fun hide(call: PluginCall) {
        // Fragment transactions must run on the main thread, and plugin calls may arrive on
        // another thread.
        this.getActivity().runOnUiThread(Runnable {
            val tag = "SplashScreenFragment"
            val fragmentManager = getActivity().supportFragmentManager
            val splashScreenFragment = fragmentManager.a(R.id.splashScreenContainer)
            if (splashScreenFragment != null) {
                val transaction = fragmentManager.a()
                transaction.a(splashScreenFragment)
                transaction.b()
                a.c("SplashScreen hided successfully")
                call.success()
            } else {
                a.e("No fragment found by tag: '$tag'")
                call.reject("SplashScreen (Fragment) not found")
            }
            // Runs whether or not the fragment was found, after the call has been resolved;
            // failures here are only logged.
            try {
                Splash.hide(activity, 0)
            } catch (e: Exception) {
                a.a("Splashscreen exception when hide method called")
            }
        })
    }
}
