/*
 * Checks the splash plugin against the splash fragment the app shows at start. show is always
 * refused on Android. The first hide removes the fragment from its container and resolves, and a
 * second hide is rejected because the fragment is gone. Replies are read back from app.output in
 * the order the calls were made.
 */
package com.gardavio.autoroutes.ulys.splashScreen

import com.gardavio.autoroutes.ulys.AppHarness
import com.gardavio.autoroutes.ulys.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VASplashScreenPluginTest {

    @Test
    fun hideRemovesTheSplashShownAtStartOnceAndShowIsRefused() {
        val app = AppHarness.start()
        val fragments = app.activity.supportFragmentManager
        assertTrue(fragments.findFragmentById(R.id.splashScreenContainer) is SplashScreenFragment)

        app.send("VASplashScreenPlugin", "show")
        app.send("VASplashScreenPlugin", "hide")
        assertNull(fragments.findFragmentById(R.id.splashScreenContainer))
        app.send("VASplashScreenPlugin", "hide")

        assertEquals(listOf(
            "reject VASplashScreenPlugin.show This call is not needed for Android. The splash screen is launched automatically.",
            "resolve VASplashScreenPlugin.hide {}",
            "reject VASplashScreenPlugin.hide SplashScreen (Fragment) not found"), app.output)
    }
}
