/*
 * Extends Robolectric's WebView shadow: each evaluateJavascript call still does the shadow's own
 * work, then hands the script to AppHarness, which records it only while a harness is current.
 */
package com.gardavio.autoroutes.ulys

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView, recording every script the native side evaluates in the page (registered for every
 * test in src/test/resources/robolectric.properties), so that AppHarness reads all of them in order.
 */
@Implements(WebView::class)
class RecordingWebViewShadow : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // The shadow's handling runs first, as without this override.
        super.evaluateJavascript(script, callback)
        AppHarness.evaluated(script)
    }
}
