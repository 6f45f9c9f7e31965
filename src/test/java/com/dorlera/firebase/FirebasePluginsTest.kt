/*
 * Drives the analytics and crash-reporting Capacitor plugins through AppHarness and checks the
 * exact lines each call writes to the harness output, one resolve or reject line per call. Each
 * check sends a plugin id, a method name and JSON options, then compares only the lines that call
 * added, so earlier answers never leak into later assertions. The tests pin which JSON value types
 * each logging method accepts and the precise rejection text for missing or ill-typed options,
 * including the crash call, whose exception comes back through send.
 */
package com.dorlera.firebase

import com.gardavio.autoroutes.ulys.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebasePluginsTest {

    /**
     * Notes the output size before sending and returns only what was appended afterwards. A call
     * answered twice would yield two lines, which is why the checks compare whole lists rather
     * than just the last line.
     */
    private fun AppHarness.answers(pluginId: String, methodName: String, options: String = "{}"): List<String> {
        val before = output.size
        send(pluginId, methodName, options)
        return output.drop(before)
    }

    /**
     * Parameters travel as a JSON string, not a nested object. JSONObject.quote escapes the text,
     * so {"from":"Lyon"} arrives as the string "{\"from\":\"Lyon\"}" and the plugin must parse it
     * itself.
     */
    private fun AppHarness.logEvent(parameters: String) =
        answers("FirebaseAnalytics", "logEvent", """{"name":"route_planned","parameters":${org.json.JSONObject.quote(parameters)}}""")

    /**
     * The value is spliced in unquoted, so the caller chooses its JSON type: "\"A7\"" is a string,
     * true a boolean and 12 an integer.
     */
    private fun AppHarness.addCustomKey(value: String) =
        answers("FirebaseCrashlyticsPlugin", "addCustomKey", """{"customKey":"k","value":$value}""")

    @Test
    fun analyticsMethodsReachFirebaseAnalytics() {
        val app = AppHarness.start()

        assertEquals(listOf("resolve FirebaseAnalytics.setScreenName null"), app.answers("FirebaseAnalytics", "setScreenName", """{"screenName":"map"}"""))
        assertEquals(listOf("resolve FirebaseAnalytics.setUserProperty null"), app.answers("FirebaseAnalytics", "setUserProperty", """{"name":"network","value":"A7"}"""))
        assertEquals(listOf("resolve FirebaseAnalytics.logEvent null"), app.logEvent("""{"from":"Lyon"}"""))
        assertEquals(listOf("resolve FirebaseAnalytics.setUserId null"), app.answers("FirebaseAnalytics", "setUserId", """{"userId":"driver-4711"}"""))
        app.send("FirebaseAnalytics", "appInstanceId")
        // appInstanceId answers later than the other calls, so the harness runs in 250 ms steps
        // until a line carrying the id appears, for at most 40 × 250 = 10 s.
        repeat(40) { if (app.output.none { it.contains("appInstanceId\":") }) app.runFor(250) }
        // The last line doubles as the failure message; the id must be exactly 32 lowercase
        // hexadecimal characters.
        assertTrue(app.output.last(), app.output.last().matches(Regex("""resolve FirebaseAnalytics.appInstanceId \{"appInstanceId":"[0-9a-f]{32}"}""")))
        assertEquals(listOf("resolve FirebaseAnalytics.resetAnalyticsData null"), app.answers("FirebaseAnalytics", "resetAnalyticsData"))
    }

    @Test
    fun logEventTakesStringIntegerDoubleAndLongValuesAndRejectsTheRest() {
        val app = AppHarness.start()
        val resolved = "resolve FirebaseAnalytics.logEvent null"
        // A parameters string that is not JSON and a missing parameters key are both answered with
        // this same message.
        val notParsed = "reject FirebaseAnalytics.logEvent FirebaseAnalytics_logEvent key 'parameters' does not exist"

        // One event mixes all four accepted types: 315 fits an Integer, 24.6 is a Double, and
        // 1767268800000 exceeds the Integer range, so it arrives as a Long.
        assertEquals(listOf(resolved), app.logEvent("""{"from":"Lyon","km":315,"toll_eur":24.6,"departure_ms":1767268800000}"""))
        // a value of another type is refused, and the call is answered once
        assertEquals(listOf("reject FirebaseAnalytics.logEvent FirebaseAnalytics_logEvent Value for key premium not one of (String, Integer, Double, Long)"),
            app.logEvent("""{"premium":true}"""))
        // A nested object is refused in the same way as a boolean.
        assertEquals(listOf("reject FirebaseAnalytics.logEvent FirebaseAnalytics_logEvent Value for key stop not one of (String, Integer, Double, Long)"),
            app.logEvent("""{"stop":{"city":"Valence"}}"""))
        assertEquals(listOf(notParsed), app.logEvent("from=Lyon"))
        assertEquals(listOf(notParsed), app.answers("FirebaseAnalytics", "logEvent", """{"name":"route_planned"}"""))
        // With parameters present but no name, the message names the missing 'name' key.
        assertEquals(listOf("reject FirebaseAnalytics.logEvent FirebaseAnalytics_logEvent key 'name' does not exist"),
            app.answers("FirebaseAnalytics", "logEvent", """{"parameters":"{}"}"""))
    }

    @Test
    fun crashlyticsMethodsReachFirebaseCrashlytics() {
        val app = AppHarness.start()

        assertEquals(listOf("resolve FirebaseCrashlyticsPlugin.addCustomLogMessage null"), app.answers("FirebaseCrashlyticsPlugin", "addCustomLogMessage", """{"message":"route started"}"""))
        assertEquals(listOf("resolve FirebaseCrashlyticsPlugin.setUserIdentifier null"), app.answers("FirebaseCrashlyticsPlugin", "setUserIdentifier", """{"userId":"driver-4711"}"""))
        assertEquals(listOf("resolve FirebaseCrashlyticsPlugin.addCustomKey null"), app.addCustomKey("\"A7\""))
        assertEquals(listOf("resolve FirebaseCrashlyticsPlugin.logError null"), app.answers("FirebaseCrashlyticsPlugin", "logError", """{"value":"badge not found"}"""))
        // Each required option, when missing, gives a reject naming it; addCustomLogMessage says
        // 'value' where the others say 'key'.
        assertEquals(listOf("reject FirebaseCrashlyticsPlugin.addCustomLogMessage value 'message' does not exist"), app.answers("FirebaseCrashlyticsPlugin", "addCustomLogMessage"))
        assertEquals(listOf("reject FirebaseCrashlyticsPlugin.setUserIdentifier key 'userId' does not exist"), app.answers("FirebaseCrashlyticsPlugin", "setUserIdentifier"))
        assertEquals(listOf("reject FirebaseCrashlyticsPlugin.logError key 'value' does not exist"), app.answers("FirebaseCrashlyticsPlugin", "logError"))
    }

    @Test
    fun addCustomKeyTakesStringBooleanAndNumbersAndRefusesOtherValues() {
        val app = AppHarness.start()
        val resolved = listOf("resolve FirebaseCrashlyticsPlugin.addCustomKey null")
        val refused = listOf("reject FirebaseCrashlyticsPlugin.addCustomKey Value for key k not one of (String, Boolean, Integer, Double, Float, Long)")

        // 3000000000 is above Int.MAX_VALUE (2147483647), so it covers the Long case. Each value
        // is passed as the assertion message to show which one failed.
        for (value in listOf("\"A7\"", "true", "12", "24.6", "3000000000")) assertEquals(value, resolved, app.addCustomKey(value))
        // JSON null, an object and an array all fall outside the accepted types and get the same
        // reject.
        for (value in listOf("null", "{\"a\":1}", "[1,2]")) assertEquals(value, refused, app.addCustomKey(value))
        // Without a value key, the reject carries a different message from the type check.
        assertEquals(listOf("reject FirebaseCrashlyticsPlugin.addCustomKey No value for value"),
            app.answers("FirebaseCrashlyticsPlugin", "addCustomKey", """{"customKey":"k"}"""))
        // A missing customKey is reported with its own combined message.
        assertEquals(listOf("reject FirebaseCrashlyticsPlugin.addCustomKey key 'customKey' or 'value' does not exist"),
            app.answers("FirebaseCrashlyticsPlugin", "addCustomKey", """{"value":12}"""))
    }

    @Test
    fun crashThrowsOnThePluginsThread() {
        val app = AppHarness.start()

        // The crash surfaces from send itself as an IllegalStateException, possibly wrapped
        // several times. Walking to the deepest cause reaches the exception the plugin threw.
        var cause: Throwable = assertThrows(IllegalStateException::class.java) { app.send("FirebaseCrashlyticsPlugin", "crash") }
        while (cause.cause != null) cause = cause.cause!!
        assertEquals("Crashlytics capacitor plugin : Crash test", cause.message)
    }
}
