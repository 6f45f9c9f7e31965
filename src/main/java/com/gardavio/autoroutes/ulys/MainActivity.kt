/*
 * Hosts the Capacitor web app and wires its native side. At startup it registers native plugins
 * before calling super.onCreate, lays a splash-screen fragment over the content, and publishes the
 * bridge through DataHolder. Map and navigation fragments report outcomes through the listener
 * callbacks, which settle plugin calls saved on the bridge under their callback id. Each touch
 * first goes through MapboxNav. While DataHolder reports navigation running, MapboxNav borrows
 * DataHolder's flag and rects for that one decision.
 */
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
import com.getcapacitor.JSObject
import com.gardavio.autoroutes.ulys.mapbox.MapboxPlugin
import com.gardavio.autoroutes.ulys.mapbox.flatmap.MapboxMapFragment
import com.gardavio.autoroutes.ulys.mapbox.navigation.NavigationFragment
import com.gardavio.autoroutes.appauth.AppAuth
import com.gardavio.plugins.mapboxnav.MapboxNav

class MainActivity : BridgeActivity(), MapboxMapFragment.OnFragmentInteractionListener,
    NavigationFragment.OnFragmentInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(MapboxNav::class.java)
        registerPlugin(MapboxPlugin::class.java)
        registerPlugin(AppAuth::class.java)
        registerPlugin(FirebaseAnalyticsPlugin::class.java)
        registerPlugin(FirebaseCrashlyticsPlugin::class.java)
        registerPlugin(Rating::class.java)
        registerPlugin(VASplashScreenPlugin::class.java)
        super.onCreate(savedInstanceState)
        // The splash screen shows over the app until the page hides it (VASplashScreenPlugin.hide).
        addContentView(FrameLayout(this).apply { id = R.id.splashScreenContainer }, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        supportFragmentManager.beginTransaction().add(R.id.splashScreenContainer, SplashScreenFragment.newInstance()).commit()
        // Stored after super.onCreate so classes without the activity can reach the bridge via
        // DataHolder.
        DataHolder.bridge = bridge
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val action: String? = intent.action
        val data: Uri? = intent.data
        Log.d("Intent action ", "$action")
        Log.d("Intent data ", "${data ?: ""}")
    }

    /** MapboxPlugin's fragments answer the plugin call that the plugin saved. */
    override fun onCapPluginCallResolve(callbackId: String, data: JSObject) {
        bridge.getSavedCall(callbackId)?.resolve(data)
    }

    override fun onCapPluginCallReject(callbackId: String, errorMessage: String) {
        // An unknown or already released callback id finds no saved call, so nothing happens.
        bridge.getSavedCall(callbackId)?.reject(errorMessage)
    }

    public override fun onPointerCaptureChanged(hasCapture: Boolean) {
    }

    /*
     * Returning true will halt the dispatch of this event.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val nav = MapboxNav.getInstance()
        // The real flag is kept so the override below lasts for this single event only.
        val navRunning = nav.isNavigationRunning
        // MapboxPlugin's navigation is routed as MapboxNav's, around the rects its putHTMLElements stored.
        if (DataHolder.isNavigationRunning) {
            // Example: MapboxNav idle but DataHolder running gives true for the check, and the
            // flag drops back to false afterwards.
            nav.isNavigationRunning = true
            nav.htmlNodes = DataHolder.htmlNodes
            // The container is looked up once; the found view and the rects stay on MapboxNav
            // after this event.
            nav.navigationContainer = nav.navigationContainer ?: findViewById(R.id.navigationContainer)
        }
        val dispatch = nav.mustDispatchTouchEvent(event)
        nav.isNavigationRunning = navRunning
        // Only events MapboxNav lets through reach the normal view hierarchy.
        if (dispatch) return super.dispatchTouchEvent(event)
        return true
    }
}
