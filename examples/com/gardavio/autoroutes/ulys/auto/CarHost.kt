/*
 * Each instance starts the app's service against the local PoiServer, then lets a test act as the
 * host. startSession brings the session and car context to RESUMED and asks for the first
 * template; clickRow, clickAction, back and answerPermission then act on whichever template is
 * current. Every action ends in settle, so background API calls and the main-thread posts they
 * cause have finished before the test reads newTemplates, newIntents or template. The companion
 * functions pull titles, rows, actions, loading state and coloured text out of the template types
 * the app uses, and stop shuts the server down.
 */
package com.gardavio.autoroutes.ulys.auto

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.text.Spanned
import androidx.car.app.AppManager
import androidx.car.app.HostInfo
import androidx.car.app.OnDoneCallback
import androidx.car.app.ScreenManager
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarText
import androidx.car.app.model.ForegroundCarColorSpan
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.OnClickDelegate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import com.google.firebase.provider.FirebaseInitProvider
import java.nio.file.Paths
import java.util.concurrent.ThreadPoolExecutor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ulysapi.PoiServer

/**
 * Plays the car host (Android Auto) for the car app under Robolectric, through app-testing: the
 * app's process starts (its providers, the POI server stand-in as its API), the host is validated,
 * UlysAutoAppService's session shows its first screen, then the host shows templates and sends clicks.
 */
class CarHost(debuggable: Boolean = false) {
    val app = RuntimeEnvironment.getApplication()
    /**
     * The relative path resolves against the working directory the tests run in, and the server
     * keeps running until stop.
     */
    val server: PoiServer = PoiServer.start(Paths.get("stubs/poi-data.json"))
    val service: UlysAutoAppService
    val carContext: TestCarContext = TestCarContext.createCarContext(app)
    /**
     * Records every template the host fetched, in order, as pairs whose second element is the
     * template; newTemplates and template both read it.
     */
    private val appManager = carContext.getCarService(TestAppManager::class.java)
    /**
     * These are cursors: how many templates and intents an earlier newTemplates or newIntents call
     * already returned.
     */
    private var templatesSeen = 0
    private var intentsSeen = 0

    init {
        // Sets or clears FLAG_DEBUGGABLE explicitly, so the flag matches the argument whatever the
        // application info held before.
        app.applicationInfo.flags = if (debuggable) app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
            else app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        // granted at install, as the manifest asks
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // Runs the provider's setup, as process start would, before the service or its screens can
        // reach Firebase.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, app.packageName + ".firebaseinitprovider")
        // This must come before setupService, so the service and its screens send every request to
        // the local server from the start.
        UlysAutoApiService.baseUrl = server.baseUrl()
        service = Robolectric.setupService(UlysAutoAppService::class.java)
    }

    /** The car's place, as its location provider reports it. */
    fun setLocation(latitude: Double, longitude: Double, bearing: Float) {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.bearing = bearing
        location.time = System.currentTimeMillis()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /**
     * Changes only the recorded grant state for fine location and tells the app nothing.
     * answerPermission calls it before notifying the app, so a permission check inside the app's
     * callback agrees with the answer.
     */
    fun setLocationGranted(granted: Boolean) {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        else shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** What the service's host validator says of a host package (installed, or not, on the phone). */
    fun accepts(hostPackage: String): Boolean =
        service.createHostValidator().isValidHost(HostInfo(hostPackage, Process.myUid() + 1))

    /** The host binds: a session is created and resumed, and its first screen shown. */
    fun startSession() {
        val session = SessionController(service.onCreateSession(), carContext, Intent())
        // SessionController moves the session's public lifecycle; the screens follow the car context's,
        // which the host moves too: created before the first screen, resumed with the session.
        carContext.lifecycleOwner.registry.currentState = Lifecycle.State.CREATED
        // Each lifecycle step is settled before the next one, so the work one step starts is
        // finished when the following step begins.
        session.moveToState(Lifecycle.State.RESUMED)
        settle()
        carContext.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        settle()
        // Once the session has started the host asks for its first template: app-testing's host
        // fetches the top screen's template on invalidate.
        carContext.getCarService(AppManager::class.java).invalidate()
        settle()
    }

    val screenManager: ScreenManager get() = carContext.getCarService(ScreenManager::class.java)

    /** The templates the host got since the last call. */
    fun newTemplates(): List<Template> {
        val all = appManager.templatesReturned.map { it.second }
        // Worked example: with five templates recorded and templatesSeen at 2, it returns the last
        // three and sets templatesSeen to 5; an immediate second call returns an empty list.
        return all.drop(templatesSeen).also { templatesSeen = all.size }
    }

    /** The intents the app sent to the host since the last call. */
    fun newIntents(): List<Intent> {
        val all = carContext.startCarAppIntents
        return all.drop(intentsSeen).also { intentsSeen = all.size }
    }

    /** The template the host shows now. */
    val template: Template get() = appManager.templatesReturned.last().second

    /** Clicks a row of the shown template; false if it has no such clickable row. */
    fun clickRow(index: Int): Boolean = click(rows(template).getOrNull(index)?.onClickDelegate)

    /** Clicks an action of the shown template; false if it has no such action. */
    fun clickAction(index: Int): Boolean = click(actions(template).getOrNull(index)?.onClickDelegate)

    /**
     * Holds the request answered last, compared by identity. lastPermissionRequestInfo still
     * points at the latest request after it is answered, so without this check a second call would
     * answer it again.
     */
    private var answered: Any? = null

    /** The user answers the app's permission request on the phone; false if none is pending. */
    fun answerPermission(granted: Boolean): Boolean {
        val request = carContext.lastPermissionRequestInfo
        if (request == null || request === answered) return false
        answered = request
        setLocationGranted(granted)
        val asked = request.permissionsRequested
        // Worked example: with asked = [ACCESS_FINE_LOCATION], granting passes (asked, empty) and
        // denying passes (empty, asked), in the listener's granted-then-rejected order.
        request.listener.onRequestPermissionsResult(if (granted) asked else emptyList(), if (granted) emptyList() else asked)
        settle()
        return true
    }

    fun back() {
        carContext.onBackPressedDispatcher.onBackPressed()
        settle()
    }

    private fun click(delegate: OnClickDelegate?): Boolean {
        delegate ?: return false
        delegate.sendClick(object : OnDoneCallback {})
        settle()
        return true
    }

    /** Runs the main thread until the app's background work and what it posted back are done. */
    fun settle() {
        // The cast holds because BACKGROUND_EXECUTOR is a cached thread pool, which is a
        // ThreadPoolExecutor underneath; the cast is what makes activeCount and queue readable.
        val pool = Executors.BACKGROUND_EXECUTOR as ThreadPoolExecutor
        // After ten seconds the loop simply returns when work never settles, and the test's own
        // assertions report what is missing.
        val deadline = System.currentTimeMillis() + 10_000
        var quiet = 0
        // The loop needs twenty idle checks in a row, about 100 ms of sleeps, because a background
        // task can finish and post to the main looper between two checks. Any busy check resets
        // quiet to 0.
        while (quiet < 20 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val idle = pool.activeCount == 0 && pool.queue.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle
            quiet = if (idle) quiet + 1 else 0
            Thread.sleep(5)
        }
    }

    fun stop() {
        server.stop()
    }

    companion object {
        /**
         * A ListTemplate built with sections has no single list, so it yields null here and its
         * rows read as empty.
         */
        fun itemList(template: Template): ItemList? = when (template) {
            is PlaceListMapTemplate -> template.itemList
            is ListTemplate -> template.singleList
            else -> null
        }

        fun actions(template: Template): List<Action> = when (template) {
            is MessageTemplate -> template.actions
            is PaneTemplate -> template.pane.actions
            else -> emptyList()
        }

        /**
         * Every list item is cast to Row, so an item of another type throws ClassCastException
         * instead of being skipped.
         */
        fun rows(template: Template): List<Row> = when (template) {
            is PaneTemplate -> template.pane.rows
            else -> itemList(template)?.items?.map { it as Row } ?: emptyList()
        }

        fun title(template: Template): CarText? = when (template) {
            is PlaceListMapTemplate -> template.title
            is ListTemplate -> template.title
            is PaneTemplate -> template.title
            is MessageTemplate -> template.title
            else -> null
        }

        /**
         * Pane templates keep the loading flag on their pane and the others on the template;
         * unknown template types read as false.
         */
        fun loading(template: Template): Boolean = when (template) {
            is PlaceListMapTemplate -> template.isLoading
            is ListTemplate -> template.isLoading
            is PaneTemplate -> template.pane.isLoading
            is MessageTemplate -> template.isLoading
            else -> false
        }

        /** A text as shown, each coloured part marked as [colour: part]. */
        fun show(text: CarText?): String {
            val chars = text?.toCharSequence() ?: return ""
            if (chars !is Spanned) return chars.toString()
            val out = StringBuilder()
            var at = 0
            // Spans are sorted by start so the copy cursor at only moves forward. Spans of other
            // kinds are ignored, and their text is copied plainly.
            for (span in chars.getSpans(0, chars.length, ForegroundCarColorSpan::class.java).sortedBy { chars.getSpanStart(it) }) {
                val start = chars.getSpanStart(span)
                val end = chars.getSpanEnd(span)
                // Worked example: "Open now" with a green span over 0..4 gives "[green: Open]
                // now": the text before the span, then the marked part, then the tail appended
                // after the loop.
                out.append(chars, at, start).append('[').append(colourName(span.color)).append(": ").append(chars, start, end).append(']')
                at = end
            }
            return out.append(chars, at, chars.length).toString()
        }

        /**
         * Matches by equality against the standard constants; a custom colour falls back to its
         * toString.
         */
        fun colourName(colour: CarColor): String = when (colour) {
            CarColor.GREEN -> "green"
            CarColor.RED -> "red"
            CarColor.BLUE -> "blue"
            else -> colour.toString()
        }
    }
}
