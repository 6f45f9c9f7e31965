package com.gardavio.autoroutes.appauth

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import net.openid.appauth.AuthorizationManagementActivity
import com.gardavio.autoroutes.ulys.AppHarness
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import stubs.signin.SignInService
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The host's part of sign-in, for runs and tests: the sign-in service stand-in on this machine (setting
 * `signin.host`, 127.0.0.1) with a certificate made for the run and trusted by this JVM, a browser on the device,
 * and the browser's part of each sign-in and sign-out.
 */
object SignInHost {
    /**
     * One password guards both the keystore and the key inside it; the store file lives only until
     * its keys are loaded.
     */
    private const val PASSWORD = "signin-run"
    /**
     * Compared by class name to pick AppAuth's management activity out of the started intents.
     */
    private val MANAGER = AuthorizationManagementActivity::class.java.name

    /**
     * Starts the stand-in with a certificate made for this run and trusted by this JVM, installs a browser on the
     * device, and has AsyncTask (AppAuth's network calls) run its work at once, so the host's settle sees it done.
     */
    fun start(accessTokenSeconds: Long = 3600, log: (String) -> Unit = {}): SignInService {
        installBrowser(RuntimeEnvironment.getApplication(), "com.android.chrome")
        // Every AsyncTask body runs on the calling thread at once, not on a background executor.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // The same host goes into the certificate's CN and subject alternative name, which TLS
        // hostname checks compare against the address connected to.
        val host = System.getProperty("signin.host", "127.0.0.1")
        val dir = Files.createTempDirectory("signin").toFile()
        val store = File(dir, "signin.p12")
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "signin",
            "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=$host",
            "-ext", "SAN=" + (if (host[0].isDigit()) "ip:" else "dns:") + host, "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        // The whole output is read before waitFor, so keytool cannot block on a full pipe; with
        // stderr merged in, it is the message check() fails with.
        val said = keytool.inputStream.reader().readText()
        check(keytool.waitFor() == 0) { said }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        // The keys are now in memory, so the temporary folder and the .p12 file are removed.
        dir.deleteRecursively()
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
        // The trust store is that same key store, so connections using this context trust only the
        // certificate made here.
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, trustManagers.trustManagers, null) }
        SSLContext.setDefault(tls)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        return SignInService(host, tls, accessTokenSeconds, log)
    }

    /** Installs a web browser (one activity that views http and https links) on the device. */
    fun installBrowser(context: Context, packageName: String, default: Boolean = true) {
        val packages = shadowOf(context.packageManager)
        // Only the package manager's records are set up for this component; intent resolution
        // reads those records, not the class.
        val component = ComponentName(packageName, "$packageName.Browser")
        packages.installPackage(PackageInfo().also {
            it.packageName = packageName
            it.versionName = "1"
            @Suppress("DEPRECATION")
            it.signatures = arrayOf(Signature("0123456789abcdef"))
            it.applicationInfo = ApplicationInfo().also { app -> app.packageName = packageName }
        })
        packages.addActivityIfNotPresent(component)
        packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            // default = false leaves out CATEGORY_DEFAULT, which implicit intent resolution
            // requires, so such a browser is found only by queries that do not demand it.
            if (default) addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
    }

    /**
     * The browser: opens the page of the sign-in or sign-out that the app started for a result, then comes back
     * with the provider's redirect through the app's redirect receiver, or (cancel) is closed by the user.
     * Returns what it did.
     */
    fun browse(activity: Activity, cancel: Boolean = false): String {
        // Each nextStartedActivityForResult call removes one entry, so entries before the AppAuth
        // management activity are dropped; if none is queued, browse returns at once and nothing
        // is delivered.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .firstOrNull { it.intent.component?.className == MANAGER && it.requestCode >= 0 } ?: return "browser: nothing to open"
        // setup() takes the management activity to resumed, which starts the page's ACTION_VIEW
        // intent that the next lookup takes from the started intents.
        val manager = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, started.intent).setup()
        val page = generateSequence { shadowOf(activity).nextStartedActivity }
            .first { it.action == Intent.ACTION_VIEW }.data.toString()
        val done: String
        if (cancel) {
            // A resume with no response intent leaves the management activity to report the flow
            // as cancelled.
            manager.pause().resume()
            done = "closed by the user"
        } else {
            val connection = URL(page).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            val location = connection.getHeaderField("Location")
            val status = connection.responseCode
            connection.disconnect()
            // No Location means the page did not redirect; the status is returned and the app gets
            // no result.
            if (location == null) return "browser: $page answered $status"
            // The redirect is resolved like a browser link, so the activity the app registers for
            // its redirect scheme is found; with no match, browse stops there.
            val back = Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE)
            val receiver = activity.packageManager.resolveActivity(back, 0)?.activityInfo?.name
                ?: return "browser: no app opens $location"
            // Creating the redirect receiver makes it start the management activity with the
            // response as data. That intent is taken from the queue and given to the paused
            // manager as its new intent before it resumes.
            val redirect = Robolectric.buildActivity(Class.forName(receiver).asSubclass(Activity::class.java), back).create()
            manager.pause().newIntent(generateSequence { shadowOf(activity).nextStartedActivity }
                .first { it.component?.className == MANAGER && it.data != null }).resume()
            done = "back to ${location.substringBefore('?')}"
        }
        val result = shadowOf(manager.get())
        // Whatever result the management activity set, success or cancel, reaches the app's
        // activity as the answer to the original request intent.
        shadowOf(activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
        return "browser: opened ${page.substringBefore('?')}, $done"
    }

    /**
     * The run command's sign-in lines. A script that names `${signin}` (the stand-in's issuer; `${nosignin}` is
     * an https address on the same host where nothing answers) gets the stand-in, its tokens lasting
     * -Dsignin.tokenSeconds (3600). Lines: `browser` (the browser follows the page the app opened and comes back),
     * `browser cancel` (the user closes it), `sleep <ms>` (the wall clock, which tokens' expiry reads, runs),
     * `signin revoke` (the provider refuses the refresh tokens it gave).
     */
    class Run(script: String) {
        private val service = if ("\${signin}" in script) start(System.getProperty("signin.tokenSeconds", "3600").toLong()) { println("  signin: $it") } else null
        private val silent = service?.let { ServerSocket(0).use { socket -> it.issuer().substringBeforeLast(':') + ":" + socket.localPort } }

        fun expand(line: String) = if (service == null) line else line.replace("\${signin}", service.issuer()).replace("\${nosignin}", silent!!)

        fun line(app: AppHarness, words: List<String>) {
            when (words[0]) {
                "browser" -> println(browse(app.activity, cancel = words.getOrNull(1) == "cancel"))
                "sleep" -> Thread.sleep(words[1].toLong())
                "signin" -> if (words.getOrNull(1) == "revoke") service?.revokeRefreshTokens()
            }
            // settle() runs after every line, unknown ones too, so the app's reaction is in its
            // output before the next line.
            app.settle()
        }

        fun stop() = service?.stop()
    }
}
