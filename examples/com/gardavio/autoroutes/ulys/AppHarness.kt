/*
 * Runs the app's MainActivity under Robolectric and stands in for its web page. send() builds a
 * bridge message in the page's JSON shape and posts it to the WebView's androidBridge handler.
 * Every script the native side evaluates comes back through RecordingWebViewShadow into
 * received(), which names it by callback id from calls or listeners. Only the harness held in
 * current receives scripts. Each action ends in settle(), which drains the bridge's thread and the
 * main looper in turn until three quiet rounds pass.
 */
package com.gardavio.autoroutes.ulys

import android.content.ContentProvider
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The web page's part, played against the app under the Robolectric host: it starts MainActivity, posts bridge
 * messages to the WebView's "androidBridge" interface as the page does, lets the host's clock run, touches the
 * screen, and reads every message the native side sends back to the page, one line each in [output]:
 * "resolve <pluginId>.<methodName> <data>", "reject <pluginId>.<methodName> <message>",
 * "event <pluginId>.<eventName> <data>" (through the listeners the page added), "js <script>" for the rest.
 */
class AppHarness private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity = controller.get()
    val output = mutableListOf<String>()
    /**
     * Maps callback id to pluginId.methodName so received() can name a reply; entries are never
     * removed.
     */
    private val calls = mutableMapOf<String, String>()
    private val listeners = mutableMapOf<String, String>()
    /**
     * Ids are the strings 1, 2, 3 and so on, in send order, shared by calls and listeners.
     */
    private var nextCallbackId = 1

    init {
        // Set before settle(), so scripts evaluated while the app starts already reach this
        // harness.
        current = this
        settle()
    }

    /** Posts one message as the page does and returns its callback id. */
    fun send(pluginId: String, methodName: String, options: String = "{}"): String {
        val callbackId = (nextCallbackId++).toString()
        val parsed = JSONObject(options)
        // An addListener call is keyed to pluginId.eventName: options {"eventName":"x"} on plugin
        // P map to P.x, and every later message with that id is read as an event.
        if (methodName == "addListener") {
            listeners[callbackId] = "$pluginId.${parsed.optString("eventName")}"
        } else {
            calls[callbackId] = "$pluginId.$methodName"
        }
        val message = JSONObject().put("type", "message").put("callbackId", callbackId)
            .put("pluginId", pluginId).put("methodName", methodName).put("options", parsed)
        // Throws if DataHolder.bridge is still null.
        val handler = shadowOf(DataHolder.bridge!!.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(message.toString())
        settle()
        return callbackId
    }

    /** Lets the host's clock run for that long, a quarter of a second at a time. */
    fun runFor(millis: Long) {
        var left = millis
        while (left > 0) {
            // runFor(600) idles 250, 250 and 100 ms and settles after each, so timers and the
            // plugins' thread interleave as the clock moves.
            val step = minOf(left, 250L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            settle()
            left -= step
        }
    }

    /** A tap at screen pixel (x, y), through the activity as the host hands it. */
    fun touch(x: Float, y: Float) {
        // Down and up share one timestamp, making a zero-length tap; each event is recycled after
        // dispatch.
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time, action, x, y, 0)
            activity.dispatchTouchEvent(event)
            event.recycle()
        }
        settle()
    }

    /** Runs what the plugins' thread, other threads and the main looper have queued, until all is quiet. */
    fun settle() {
        var quiet = 0
        // Three rounds in a row with no new output and an idle main looper are needed, and any
        // change resets the count. The 10 ms pause gives other threads time to post before the
        // next check.
        while (quiet < 3) {
            val before = output.size
            val drained = CountDownLatch(1)
            // Waits, up to 5 s, for a task posted to the bridge's executor, so work queued ahead
            // of it has run; with no bridge yet, the latch is released at once.
            DataHolder.bridge?.execute { drained.countDown() } ?: drained.countDown()
            drained.await(5, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
            if (output.size == before && shadowOf(Looper.getMainLooper()).isIdle) {
                quiet++
                Thread.sleep(10)
            } else {
                quiet = 0
            }
        }
    }

    private fun received(script: String) {
        val prefix = "window.Capacitor.fromNative("
        // Scripts that do not start with the fromNative call are recorded whole as js lines.
        if (!script.startsWith(prefix)) {
            output.add("js $script")
            return
        }
        // With the prefix and closing parenthesis stripped, the rest parses as the JSON message.
        val message = JSONObject(script.removePrefix(prefix).removeSuffix(")"))
        val callbackId = message.optString("callbackId")
        val line = when {
            // Listener ids are checked before success, so an event is never read as a resolve; an
            // id that send() never issued prints null as its name.
            listeners.containsKey(callbackId) -> "event ${listeners[callbackId]} ${message.opt("data")}"
            message.optBoolean("success") -> "resolve ${calls[callbackId]} ${message.opt("data")}"
            else -> "reject ${calls[callbackId]} ${message.optJSONObject("error")?.optString("message")}"
        }
        output.add(line)
    }

    companion object {
        /**
         * Only one harness receives scripts; a new AppHarness replaces the previous one here.
         */
        private var current: AppHarness? = null

        /**
         * The host has a current system WebView (the bridge checks its version), starts the content providers
         * that the app's manifest declares (Robolectric leaves that to the test), then launches the app.
         */
        fun start(): AppHarness {
            // Set before buildActivity, since setup() creates the bridge that reads it.
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "120.0.6099.0"
            })
            val application = RuntimeEnvironment.getApplication()
            // Must run before the activity is built, so the app's first binds and any crash find
            // the host ready.
            PlayServicesHost.start()
            // GET_PROVIDERS fills providers; a manifest with none gives null, and nothing is set
            // up.
            application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_PROVIDERS)
                .providers?.forEach {
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
                }
            // setup() runs create, start, resume and visible; init then settles.
            return AppHarness(Robolectric.buildActivity(MainActivity::class.java).setup())
        }

        /**
         * Called by the WebView shadow for every evaluated script; ignored while no harness
         * exists.
         */
        internal fun evaluated(script: String) {
            current?.received(script)
        }
    }
}
