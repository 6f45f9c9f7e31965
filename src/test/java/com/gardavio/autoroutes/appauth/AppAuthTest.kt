/*
 * Exercises the AppAuth Capacitor plugin end to end against a local sign-in service: authorization
 * through a simulated browser, token and user-info reads, refresh, end of session, and the browser
 * chooser. Each test starts the service with a chosen token lifetime, starts the app and
 * subscribes to every plugin event. It then reads answers and events as lines appended to the
 * harness output. Static singletons for the auth state manager and the browser matcher are reset
 * before each test so no state carries over, and the service is stopped afterwards. Requests the
 * service receives are logged as text so tests can count refreshes and user-info fetches.
 */
package com.gardavio.autoroutes.appauth

import com.gardavio.autoroutes.ulys.AppHarness
import com.gardavio.autoroutes.ulys.DataHolder
import com.getcapacitor.MessageHandler
import net.openid.appauth.AuthState
import net.openid.appauth.browser.BrowserDescriptor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.signin.SignInService
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class AppAuthTest {
    /**
     * Filled by the service's request callback, so it is a synchronized list that can be written
     * off the test thread while the assertions read it. Entries read like 'POST /token
     * refresh_token 200'.
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())
    private var service: SignInService? = null

    /**
     * Also called in the middle of tests to act as a fresh process. The manager reference is
     * replaced by an empty weak reference and the matcher singleton is nulled, so the next
     * getInstance builds new ones.
     */
    @Before
    fun forgetProcessState() {
        // a new process: no cached auth state, no browser chosen yet
        ReflectionHelpers.getStaticField<AtomicReference<WeakReference<AuthStateManager>>>(
            AuthStateManager::class.java, "INSTANCE_REF").set(WeakReference(null))
        ReflectionHelpers.setStaticField(CapacitorBrowserMatcher::class.java, "instance", null)
    }

    @After
    fun stop() {
        service?.stop()
    }

    /**
     * The six listeners are added before any call, so events from sign-in and sign-out show up as
     * 'event AppAuth.<name> …' lines ahead of the call's resolve.
     */
    private fun start(tokenSeconds: Long = 3600): AppHarness {
        service = SignInHost.start(tokenSeconds) { requests.add(it) }
        val app = AppHarness.start()
        for (event in listOf("authenticationSuccess", "authenticationFailed", "authenticationCancelled",
                "tokenRequestPerformed", "refreshTokenExpired", "endSessionSuccess")) {
            app.send("AppAuth", "addListener", """{"eventName":"$event"}""")
        }
        return app
    }

    /**
     * scopes is spliced raw into the JSON array, so callers pass quoted, comma-separated names.
     * The login hint 'ana' is what later checks expect back as the 'sub' claim.
     */
    private fun authorization(scopes: String = "\"openid\",\"profile\",\"offline_access\"") =
        """{"issuer":"${service!!.issuer()}","clientId":"ulys","redirectURL":"com.sii.asf:/callback",
            "scopes":[$scopes],"extras":{"login_hint":"ana"},"clientSecret":"ulys-secret"}"""

    /**
     * browse completes the browser step on the activity, and settle lets the redirect and token
     * exchange finish before the resolve is checked.
     */
    private fun signIn(app: AppHarness) {
        app.send("AppAuth", "authorizationRequest", authorization())
        SignInHost.browse(app.activity)
        app.settle()
        assertEquals("resolve AppAuth.authorizationRequest null", app.output.last())
    }

    /** What the native side sent back since [from]. */
    private fun answers(app: AppHarness, from: Int) = app.output.drop(from)

    /**
     * Parses the JSON payload at the end of an output line: 'resolve AppAuth.getState
     * {"isAuthorized":true}' gives {"isAuthorized":true}. A line without '{' keeps its whole text
     * after the added brace and fails to parse.
     */
    private fun data(line: String) = JSONObject(line.substringAfter("{").let { "{$it" })

    /** Two calls posted as the page does, before the main thread runs again. */
    private fun postTogether(app: AppHarness, vararg methods: String) {
        // Posting through the WebView's androidBridge interface queues both messages without
        // running the main thread in between, which send would not do. The callback ids together0
        // and together1 only need to differ.
        val handler = shadowOf(DataHolder.bridge!!.webView).getJavascriptInterface("androidBridge") as MessageHandler
        methods.forEachIndexed { i, method ->
            handler.postMessage(JSONObject().put("type", "message").put("callbackId", "together$i")
                .put("pluginId", "AppAuth").put("methodName", method).put("options", JSONObject()).toString())
        }
        app.settle()
    }

    @Test
    fun signsInReadsTokensAndUserInfoAndSignsOut() {
        val app = start()
        app.send("AppAuth", "authorizationRequest", authorization())
        SignInHost.browse(app.activity)
        app.settle()
        // A successful sign-in yields the success event, then the token event, then the resolve,
        // in that order.
        val signedIn = app.output.takeLast(3)
        assertTrue(signedIn[0].startsWith("event AppAuth.authenticationSuccess {\"isAuthorized\":true"))
        assertTrue(signedIn[1].startsWith("event AppAuth.tokenRequestPerformed {\"isAuthorized\":true"))
        assertEquals("resolve AppAuth.authorizationRequest null", signedIn[2])

        val from = app.output.size
        // getUserInfo is asked twice so the second answer can be compared with the first and with
        // the service's request log.
        for (method in listOf("getState", "getIdToken", "getDecodedIdToken", "getAccessToken", "getDecodedAccessToken",
                "getUserInfo", "getUserInfo")) {
            app.send("AppAuth", method)
        }
        // Every answer must be a resolve. read keeps the call order of the list above, so read[0]
        // is getState and read[6] is the second getUserInfo.
        val read = answers(app, from).map { line -> assertTrue(line, line.startsWith("resolve ")); data(line) }
        val state = read[0]
        assertEquals(state.getString("idToken"), read[1].getString("idToken"))
        assertEquals("ana", read[2].getString("sub"))
        assertEquals(service!!.issuer(), read[2].getString("iss"))
        assertEquals(state.getString("accessToken"), read[3].getString("accessToken"))
        assertEquals("openid profile offline_access", read[4].getString("scope"))
        assertEquals("ana", read[5].getString("sub"))
        assertEquals(read[5].toString(), read[6].toString())
        assertEquals("user info is asked once, then read from the cache", 1, requests.count { it == "GET /userinfo 200" })

        app.send("AppAuth", "endSessionRequest",
            """{"issuer":"${service!!.issuer()}","clientId":"ulys","redirectURL":"com.sii.asf:/logout"}""")
        // browse returns a description of where the browser ended, here the logout redirect.
        assertTrue(SignInHost.browse(app.activity).endsWith("back to com.sii.asf:/logout"))
        app.settle()
        assertEquals(listOf("event AppAuth.endSessionSuccess {\"isAuthorized\":false}",
            "resolve AppAuth.endSessionRequest {\"isAuthorized\":false}"), app.output.takeLast(2))
        assertTrue(requests.contains("GET /end_session 302"))
        // After sign-out, the cached user info is no longer served.
        app.send("AppAuth", "getUserInfo")
        assertEquals("reject AppAuth.getUserInfo User not connected.", app.output.last())
    }

    @Test
    fun concurrentCallsShareOneRefresh() {
        // tokens of 61 s are due for refresh one second after they are issued (AppAuth refreshes a minute early)
        val app = start(tokenSeconds = 61)
        signIn(app)
        // Waits past the one second after which the 61 s token is due.
        Thread.sleep(1100)
        val from = app.output.size
        postTogether(app, "getAccessToken", "getIdToken")
        // Both calls arrived while the token was stale, yet the service saw one refresh request
        // and the plugin sent one token event.
        assertEquals(1, requests.count { it == "POST /token refresh_token 200" })
        val answered = answers(app, from)
        assertEquals(1, answered.count { it.startsWith("event AppAuth.tokenRequestPerformed") })
        val refreshed = data(answered.first { it.startsWith("event") })
        // Each call is answered with the refreshed token, not the stale one.
        assertTrue(answered.any { it.startsWith("resolve") && data(it).optString("accessToken") == refreshed.getString("accessToken") })
        assertTrue(answered.any { it.startsWith("resolve") && data(it).optString("idToken") == refreshed.getString("idToken") })
    }

    @Test
    fun failedRefreshClearsTheStateAndReleasesTheQueue() {
        val app = start(tokenSeconds = 61)
        signIn(app)
        // The refresh token is revoked before it is used, so the coming refresh is answered with
        // invalid_grant.
        service!!.revokeRefreshTokens()
        Thread.sleep(1100)
        val from = app.output.size
        postTogether(app, "getAccessToken", "getIdToken")
        val answered = answers(app, from)
        assertEquals(listOf("event AppAuth.refreshTokenExpired {}"), answered.filter { it.startsWith("event") })
        // Only one of the two queued calls carries the refresh error.
        assertEquals(1, answered.count { it.contains("invalid_grant: Refresh token expired or revoked") })
        // the call queued behind the refresh is answered from the cleared state
        assertTrue(answered.toString(), answered.any { it.endsWith("No id token found, user might not be connected.") })
        // The failed refresh leaves the plugin signed out.
        app.send("AppAuth", "getState")
        assertEquals("resolve AppAuth.getState {\"isAuthorized\":false}", app.output.last())
        // signed in again, calls are not left waiting on the failed refresh
        signIn(app)
        app.send("AppAuth", "getIdToken")
        assertTrue(app.output.last().startsWith("resolve AppAuth.getIdToken {\"idToken\":"))
    }

    @Test
    fun signingInAgainKeepsTheNewClientSecret() {
        val app = start()
        signIn(app)
        app.send("AppAuth", "getState")
        app.send("AppAuth", "authorizationRequest", authorization().replace("ulys-secret", "second-secret"))
        SignInHost.browse(app.activity)
        app.settle()
        // getState ran between the two sign-ins; the manager singleton must still end up holding
        // the secret of the second request.
        assertEquals("second-secret", AuthStateManager.getInstance(app.activity).clientSecret)
    }

    @Test
    fun endSessionWithAnIssuerThatDoesNotAnswerIsRejected() {
        val app = start()
        signIn(app)
        // Same host as the service, but on a port that ServerSocket(0) bound and released, so the
        // issuer address has no server behind it.
        val silent = service!!.issuer().substringBeforeLast(':') + ":" + java.net.ServerSocket(0).use { it.localPort }
        app.send("AppAuth", "endSessionRequest", """{"issuer":"$silent","clientId":"ulys","redirectURL":"com.sii.asf:/logout"}""")
        // The configuration fetch fails asynchronously, so the harness runs in 250 ms steps, for
        // at most 10 s, until the end-session answer is the last line.
        repeat(40) { if (!app.output.last().contains("endSessionRequest")) app.runFor(250) }
        assertEquals("reject AppAuth.endSessionRequest Failed to fetch configuration, abort endsession request.", app.output.last())
    }

    @Test
    fun cancelledAndFailedAuthorizationsSendTheirOwnEvents() {
        val app = start()
        app.send("AppAuth", "authorizationRequest", authorization())
        // cancel = true makes the browser step end as if the user backed out.
        SignInHost.browse(app.activity, cancel = true)
        app.settle()
        val cancelled = app.output.takeLast(2)
        // The cancelled event comes before the reject of the pending request.
        assertTrue(cancelled[0], cancelled[0].startsWith("event AppAuth.authenticationCancelled {\"type\":0,\"code\":1,"))
        assertTrue(cancelled[1].startsWith("reject AppAuth.authorizationRequest"))

        // Asking for the 'admin' scope makes the service answer invalid_scope, which gives the
        // failed event rather than the cancelled one.
        app.send("AppAuth", "authorizationRequest", authorization("\"openid\",\"admin\""))
        SignInHost.browse(app.activity)
        app.settle()
        val failed = app.output.takeLast(2)
        assertTrue(failed[0], failed[0].startsWith("event AppAuth.authenticationFailed {\"type\":1,"))
        assertEquals("invalid_scope", data(failed[0]).getString("error"))
        assertTrue(failed[1].startsWith("reject AppAuth.authorizationRequest invalid_scope"))
        // Neither outcome leaves an authorized state behind.
        app.send("AppAuth", "getState")
        assertEquals("resolve AppAuth.getState {\"isAuthorized\":false}", app.output.last())
    }

    @Test
    fun tokenOfOnePartIsNotDecoded() {
        val app = start()
        signIn(app)
        val manager = AuthStateManager.getInstance(app.activity)
        // The state is edited through its serialized form: the access token becomes 'abc', which
        // has no dot-separated sections, and is put back with replace.
        val stored = manager.current.jsonSerialize()
        stored.getJSONObject("mLastTokenResponse").put("access_token", "abc")
        manager.replace(AuthState.jsonDeserialize(stored))
        app.send("AppAuth", "getDecodedAccessToken")
        assertEquals("reject AppAuth.getDecodedAccessToken Token must have both header and claims section", app.output.last())
        // The raw token is still returned; only decoding rejects it.
        app.send("AppAuth", "getAccessToken")
        assertEquals("resolve AppAuth.getAccessToken {\"accessToken\":\"abc\"}", app.output.last())
    }

    @Test
    fun storedStateOutlivesItsManager() {
        val app = start()
        signIn(app)
        app.send("AppAuth", "getState")
        val before = app.output.last()
        val manager = AuthStateManager.getInstance(app.activity)
        // Dropping the singletons forces getInstance to build a new manager. That manager must
        // report the same authorized state, so the state is not held only by the old instance.
        forgetProcessState()
        assertNotSame(manager, AuthStateManager.getInstance(app.activity))
        app.send("AppAuth", "getState")
        assertEquals(before, app.output.last())
        assertTrue(before.contains("\"isAuthorized\":true"))
    }

    @Test
    fun browserMatcherPrefersChromeThenTheDefaultThenTheFirst() {
        val context = RuntimeEnvironment.getApplication()
        // Installed browsers are not removed between calls, so each later case still has the
        // earlier browsers installed. That is how the default is shown to beat first and second,
        // and chrome to beat the default.
        fun chosen(vararg browsers: Pair<String, Boolean>): String? {
            forgetProcessState()
            browsers.forEach { (name, default) -> SignInHost.installBrowser(context, name, default) }
            val matcher = CapacitorBrowserMatcher.getInstance(context.packageManager)
            val names = listOf("com.android.chrome", "org.example.default", "org.example.first", "org.example.second")
            // single fails unless exactly one of the four package names matches. The descriptors
            // carry no signatures, version '1' and no custom tab.
            return names.single { matcher.matches(BrowserDescriptor(it, emptySet(), "1", false)) }
        }
        try {
            // With no browser installed yet, getInstance throws NoAvailableBrowserException
            // instead of returning a matcher.
            CapacitorBrowserMatcher.getInstance(context.packageManager)
            fail("no browser, no matcher")
        } catch (expected: NoAvailableBrowserException) {
        }
        assertEquals("org.example.first", chosen("org.example.first" to false, "org.example.second" to false))
        assertEquals("org.example.default", chosen("org.example.default" to true))
        assertEquals("chrome wins over the default", "com.android.chrome", chosen("com.android.chrome" to false))
    }
}
