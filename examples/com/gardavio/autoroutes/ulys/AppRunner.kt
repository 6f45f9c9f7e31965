package com.gardavio.autoroutes.ulys

import android.location.Location
import android.location.LocationManager
import com.gardavio.autoroutes.appauth.SignInHost
import com.sun.net.httpserver.HttpServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress

/**
 * The app's run command (README: "Run the app"): starts MainActivity under the Robolectric host and plays the
 * web page's part from the script named by -Dapp.script, one line at a time:
 * - a bridge message as the page sends it: {"pluginId": ..., "methodName": ..., "options": {...}}
 * - "wait <ms>": the host's clock runs that long
 * - "touch <x> <y>": a tap at that screen pixel
 * - "grant <permission>": the user grants the app that permission, answering the app's last request for it if one
 *   waits
 * - "location <lat> <lng>": the device's last known (GPS) location
 * - "# ..." and blank lines are skipped.
 * With -Dapp.serve=<folder>, that folder is served on 127.0.0.1 and "${serve}" in the script is its address.
 * It prints every message the native side sends back to the page, in order.
 * The device's Play Store review is Play Core's own FakeReviewManager (ShadowReviewManagerFactory).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReviewManagerFactory::class])
class AppRunner {

    @Test
    fun run() {
        // error() throws before the try, so a missing -Dapp.script fails the test instead of being
        // printed as a stopped app.
        val script = File(System.getProperty("app.script") ?: error("-Dapp.script=<file> is required"))
        val server = System.getProperty("app.serve")?.let { serve(File(it)) }
        val base = server?.let { "http://127.0.0.1:${it.address.port}" }
        val signIn = SignInHost.Run(script.readText())
        try {
            val app = AppHarness.start()
            val metrics = app.activity.resources.displayMetrics
            println("started ${app.activity.javaClass.simpleName}: screen ${metrics.widthPixels}x${metrics.heightPixels}, density ${metrics.density}")
            // printed counts lines already shown; drop(printed) prints only new ones, each cut to
            // MAX_LINE characters.
            var printed = 0
            fun flush() {
                app.output.drop(printed).forEach { println("  < ${it.take(MAX_LINE)}") }
                printed = app.output.size
            }
            flush()
            // The last permission request answered, compared by identity, so a second grant line
            // does not answer the same request twice.
            var answered: Any? = null
            for (raw in script.readLines()) {
                val line = signIn.expand(base?.let { raw.replace("\${serve}", it) } ?: raw)
                if (line.isBlank() || line.startsWith("#")) continue
                println("> ${line.take(MAX_LINE)}")
                // Trimmed, then split on runs of whitespace, so "wait  500" gives wait and 500.
                val words = line.trim().split(Regex("\\s+"))
                when (words[0]) {
                    "wait" -> app.runFor(words[1].toLong())
                    "touch" -> app.touch(words[1].toFloat(), words[2].toFloat())
                    "grant" -> {
                        shadowOf(app.activity.application).grantPermissions(words[1])
                        val request = shadowOf(app.activity).lastRequestedPermission
                        // Answers only a request that waits, is new and asks for the granted
                        // permission. The results are read back through checkSelfPermission, so
                        // permissions granted earlier in the same request count as granted.
                        if (request != null && request !== answered && words[1] in request.requestedPermissions) {
                            answered = request
                            app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                                IntArray(request.requestedPermissions.size) { app.activity.checkSelfPermission(request.requestedPermissions[it]) })
                            app.settle()
                        }
                    }
                    "location" -> shadowOf(app.activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(
                        LocationManager.GPS_PROVIDER, Location("gps").apply { latitude = words[1].toDouble(); longitude = words[2].toDouble(); time = System.currentTimeMillis() })
                    "browser", "sleep", "signin" -> signIn.line(app, words)
                    else -> {
                        // A line that is not JSON throws JSONException, which this catch does not
                        // take, so the test ends with it.
                        val message = org.json.JSONObject(line)
                        app.send(message.getString("pluginId"), message.getString("methodName"),
                            message.optJSONObject("options")?.toString() ?: "{}")
                    }
                }
                flush()
            }
        } catch (stopped: IllegalStateException) {
            // the app died (crash, for one): the run shows why and ends there
            var cause: Throwable = stopped
            // Walks to the innermost cause, which is printed after the outer message.
            while (cause.cause != null) cause = cause.cause!!
            println("app stopped: ${stopped.message}: $cause")
        } finally {
            // stop(0) closes the server without waiting for exchanges in progress.
            server?.stop(0)
            signIn.stop()
        }
    }

    /** Serves the folder's files on 127.0.0.1, on a port the system picks. */
    private fun serve(folder: File): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path.removePrefix("/"))
            val body = if (file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    companion object {
        /**
         * Long lines, such as large JSON replies, are cut to this many characters when printed.
         */
        const val MAX_LINE = 600
    }
}
