/*
 * Runs the car app inside a CarHost built from system properties. Location and grant are set and
 * the host package is checked; then the session starts and each click step runs in order. After
 * the start and after every step, report() prints only what is new: a permission request not seen
 * before, then new templates and new intents. host.stop() runs in finally, even when the host is
 * refused.
 */
package com.gardavio.autoroutes.ulys.auto

import androidx.car.app.model.Action
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The car app as the host runs it: UlysAutoAppService -> session -> first screen, then a path of
 * clicks. Prints each template the host shows and each intent the app sends to the host. Inputs
 * (system properties): car.location=lat,lng,bearing; car.granted=true|false (location granted at
 * start); car.debuggable=true|false; car.host=host package; car.clicks=comma-separated steps:
 * "row N", "action N", "back", "allow", "deny" (the answer to a permission request on the phone).
 */
@RunWith(RobolectricTestRunner::class)
class CarAppExample {
    @Test
    fun run() {
        // Destructuring needs at least three numbers: 45.30,4.81,270 gives latitude 45.30,
        // longitude 4.81 and bearing 270, passed on as a Float.
        val (latitude, longitude, bearing) = System.getProperty("car.location", "45.30,4.81,270").split(",").map { it.trim().toDouble() }
        val host = CarHost(System.getProperty("car.debuggable", "true").toBoolean())
        try {
            host.setLocation(latitude, longitude, bearing.toFloat())
            host.setLocationGranted(System.getProperty("car.granted", "true").toBoolean())
            val hostPackage = System.getProperty("car.host", "com.google.android.projection.gearhead")
            val accepted = host.accepts(hostPackage)
            println("host $hostPackage: ${if (accepted) "accepted" else "refused"}")
            // A refused host ends the run before any session starts; finally still stops the host.
            if (!accepted) return
            host.startSession()
            report(host)
            // Empty steps from stray commas are dropped, so "row 0,,back" runs two steps.
            for (step in System.getProperty("car.clicks", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
                println("> $step")
                val words = step.split(" ")
                // Each branch reports whether it did anything: back always counts as done, and an
                // unknown word never does.
                val done = when (words[0]) {
                    "row" -> host.clickRow(words[1].toInt())
                    "action" -> host.clickAction(words[1].toInt())
                    "back" -> { host.back(); true }
                    "allow", "deny" -> host.answerPermission(words[0] == "allow")
                    else -> false
                }
                if (!done) println("  nothing to do: no such ${words[0]} now")
                report(host)
            }
        } finally {
            host.stop()
        }
    }

    /**
     * The request last printed, compared by identity, so the same request object is reported once.
     */
    private var request: Any? = null

    private fun report(host: CarHost) {
        host.carContext.lastPermissionRequestInfo?.takeIf { it !== request }?.let {
            request = it
            println("permission request to host: ${it.permissionsRequested}")
        }
        host.newTemplates().forEach { println(describe(it)) }
        host.newIntents().forEach { println("intent to host: ${it.action} ${it.data}") }
    }

    private fun describe(template: Template): String {
        // Title and loading state come first, then the anchor or message when the template has
        // one, then rows with their texts and place, then actions, both indexed from 0.
        val out = StringBuilder("template ${template.javaClass.simpleName} \"${CarHost.show(CarHost.title(template))}\"")
        if (CarHost.loading(template)) out.append(" (loading)")
        if (template is PlaceListMapTemplate) template.anchor?.let { out.append(" anchor ${it.location.latitude},${it.location.longitude}") }
        if (template is androidx.car.app.model.MessageTemplate) out.append("\n  message: ${CarHost.show(template.message)}")
        CarHost.rows(template).forEachIndexed { i, row: Row ->
            out.append("\n  row $i: ${CarHost.show(row.title)}")
            row.texts.forEach { out.append(" | ").append(CarHost.show(it)) }
            row.metadata?.place?.let { out.append("  @ ${it.location.latitude},${it.location.longitude}") }
        }
        CarHost.actions(template).forEachIndexed { i, action: Action ->
            out.append("\n  action $i: ${CarHost.show(action.title)}")
        }
        return out.toString()
    }
}
