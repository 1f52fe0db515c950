// The start: launches MainActivity in its host, Robolectric, as a device would, with the endpoint
// stand-in (sites from stubs/sites.txt) on the ports that strings.xml names and the app's Log output
// on stdout. It is the host's part, not a test: it asserts nothing. Run: mvn test-compile exec:exec
package vn.dradetia.hal.jw.stubs

import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

import vn.dradetia.hal.jw.MainActivity
import vn.dradetia.hal.jw.R

/** Runs the main looper, as a device would, until done() or ten seconds have passed. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Starts MainActivity and runs the main looper until a domain loads or the error dialog shows. */
fun launch(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val webView = shadowOf(activity.findViewById<WebView>(R.id.webview))
    idleUntil { webView.lastLoadedUrl != null || ShadowAlertDialog.getLatestAlertDialog() != null }
    return activity
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val sites = EndpointServer.readSites(File("stubs/sites.txt"))
        val servers = listOf(R.string.endpoint1, R.string.endpoint2)
            .map { EndpointServer(Uri.parse(app.getString(it)).port, sites) }
        val activity = launch()
        println("WebView loads: ${shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl}")
        servers.forEach { it.close() }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // As on a device, so that Retrofit answers on the main thread.
            System.setProperty("java.vm.name", "Dalvik")
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
