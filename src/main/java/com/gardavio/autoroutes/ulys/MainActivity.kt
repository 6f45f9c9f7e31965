package com.gardavio.autoroutes.ulys

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatDelegate
import com.dorlera.firebase.analytics.FirebaseAnalyticsPlugin
import com.dorlera.firebase.crashlytics.FirebaseCrashlyticsPlugin
import com.gardavio.autoroutes.ulys.splashScreen.SplashScreenFragment
import com.gardavio.autoroutes.ulys.splashScreen.VASplashScreenPlugin
import com.getcapacitor.BridgeActivity
import com.gardavio.autoroutes.appauth.AppAuth
import com.gardavio.plugins.mapboxnav.MapboxNav

class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(MapboxNav::class.java)
        registerPlugin(AppAuth::class.java)
        registerPlugin(FirebaseAnalyticsPlugin::class.java)
        registerPlugin(FirebaseCrashlyticsPlugin::class.java)
        registerPlugin(Rating::class.java)
        registerPlugin(VASplashScreenPlugin::class.java)
        super.onCreate(savedInstanceState)
        // The splash screen shows over the app until the page hides it (VASplashScreenPlugin.hide).
        addContentView(FrameLayout(this).apply { id = R.id.splashScreenContainer }, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        supportFragmentManager.beginTransaction().add(R.id.splashScreenContainer, SplashScreenFragment.newInstance()).commit()
        DataHolder.bridge = bridge
        // Dark theme applies while battery saver is on.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val action: String? = intent.action
        val data: Uri? = intent.data
        Log.d("Intent action ", "$action")
        // A missing URI is logged as an empty string.
        Log.d("Intent data ", "${data ?: ""}")
    }

    public override fun onPointerCaptureChanged(hasCapture: Boolean) {
    }

    /*
     * Returning true will halt the dispatch of this event.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Events the navigation plugin declines are consumed here and reach no view.
        if (MapboxNav.getInstance().mustDispatchTouchEvent(event)) return super.dispatchTouchEvent(event)
        return true
    }
}
