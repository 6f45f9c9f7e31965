/*
 * Starts the main activity through AppHarness and checks what its start-up and new-intent handling
 * leave behind: the shared bridge, a registered plugin that answers, the default night mode, and
 * log lines for each intent's action and data.
 */
package com.gardavio.autoroutes.ulys

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startKeepsTheBridgeRegistersThePluginsAndSetsTheNightMode() {
        val app = AppHarness.start()

        assertSame(app.activity.bridge, DataHolder.bridge)
        // A resolving plugin call shows the navigation plugin is registered; its answer is the
        // only output so far.
        app.send("MapboxNav", "isNavigationRunning")
        assertEquals(listOf("resolve MapboxNav.isNavigationRunning {\"isNavigationRunning\":false}"), app.output)
        assertEquals(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun newIntentLogsItsActionAndData() {
        val app = AppHarness.start()

        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ulys://route/42")))
        app.controller.newIntent(Intent("com.sii.asf.OPEN"))

        // the bridge hands the launch intent (no action, no data) to onNewIntent too
        assertEquals(listOf("null", "android.intent.action.VIEW", "com.sii.asf.OPEN"), ShadowLog.getLogsForTag("Intent action ").map { it.msg })
        // An intent without data is logged as an empty string, while a missing action is logged as
        // 'null'.
        assertEquals(listOf("", "ulys://route/42", ""), ShadowLog.getLogsForTag("Intent data ").map { it.msg })
    }
}
