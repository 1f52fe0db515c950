/*
 * Robolectric tests that run MainActivity against local EndpointServer instances and then check
 * what its WebView, dialogs, intents, toasts and DownloadManager show. Each test starts its
 * servers through serve, on the ports named by the endpoint1 and endpoint2 strings, and @After
 * closes them. Then launch runs the main looper until a domain loads or the error dialog appears.
 * After that, tests call the WebView's client, chrome client and download listener directly
 * through their shadows, so each callback path can be driven without a page engine.
 */
package vn.dradetia.hal.jw

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

import vn.dradetia.hal.jw.retrofit.data.EndpointResult
import vn.dradetia.hal.jw.stubs.EndpointServer
import vn.dradetia.hal.jw.stubs.idleUntil
import vn.dradetia.hal.jw.stubs.launch
import vn.dradetia.hal.jw.util.Utils

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val siteName = app.getString(R.string.site_name)
    /**
     * Arguments are ip, domain, domain2, the same order readSites uses; tests expect domain to
     * load first and domain2 to be the fallback.
     */
    private val site = EndpointResult("127.0.0.1", "https://one.example/", "https://two.example/")
    private val servers = mutableListOf<EndpointServer>()

    @After
    fun stopServers() = servers.forEach { it.close() }

    /**
     * The port is read from the app's own endpoint URL resource, so the app's requests reach this
     * server.
     */
    private fun serve(endpoint: Int, sites: Map<String, EndpointResult>) =
        EndpointServer(Uri.parse(app.getString(endpoint)).port, sites).also { servers += it }

    private fun webView(activity: MainActivity) = activity.findViewById<WebView>(R.id.webview)

    /** Starts the app against a stand-in on endpoint1 that knows the site, until a domain loads. */
    private fun startLoaded(result: EndpointResult = site): MainActivity {
        serve(R.string.endpoint1, mapOf(siteName to result))
        return launch()
    }

    /**
     * Only isForMainFrame varies; the error handling under test branches on it.
     */
    private fun mainFrame(main: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://one.example/")
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "host lookup"
    }

    @Test
    fun startLooksUpTheSiteAndLoadsItsDomainInTheSetUpWebView() {
        // The request body is parsed into a generic Map, so this expects exactly one request
        // carrying the SHA-512 of the site name and type "all", with no other keys.
        val server = serve(R.string.endpoint1, mapOf(siteName to site))
        val webView = webView(launch())

        assertEquals(
            listOf(mapOf("code" to Utils.computeSHA512Hash(siteName), "type" to "all")),
            server.requests.map { Gson().fromJson(it, Map::class.java) })
        assertEquals("https://one.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(100, webView.settings.textZoom)
        assertTrue(webView.settings.userAgentString.endsWith("mobileTradingSystem"))
    }

    @Test
    fun siteUnknownToPrimaryEndpointIsAskedOfSecondary() {
        // An empty map makes endpoint1 answer NOT_FOUND, so the domain that loads can only have
        // come from endpoint2.
        serve(R.string.endpoint1, emptyMap())
        serve(R.string.endpoint2, mapOf(siteName to site.copy(domain = "https://backup.example/")))
        val webView = webView(launch())

        assertEquals("https://backup.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun bothEndpointsUnreachableShowDialogWhoseRetryRestarts() {
        // No server is started, so both endpoints fail; the dialog message ends in (1).
        val activity = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

        assertEquals("네트워크 에러", shadowOf(dialog).title)
        assertEquals("서버와 통신이 원할하지 않습니다.(1)", shadowOf(dialog).message)
        // Retry must finish this activity and start a new MainActivity with CLEAR_TOP and
        // NEW_TASK; idleUntil gives any posted finish a chance to run before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { activity.isFinishing }
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK, restart.flags)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mainFrameErrorsFallBackToDomain2ThenToDialog() {
        // First, an error on a subresource leaves the URL on domain. Next, the first main-frame
        // error switches to domain2 with no dialog. Finally, a second main-frame error shows the
        // dialog ending in (2).
        val webView = webView(startLoaded())
        val client = shadowOf(webView).webViewClient

        client.onReceivedError(webView, mainFrame(false), error)
        assertEquals("https://one.example/", shadowOf(webView).lastLoadedUrl)
        client.onReceivedError(webView, mainFrame(true), error)
        assertEquals("https://two.example/", shadowOf(webView).lastLoadedUrl)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        client.onReceivedError(webView, mainFrame(true), error)
        assertEquals("사버와 통신이 원할하지 안습니다.(2)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun blankDomainLoadsDomain2AtOnce() {
        // A domain of only whitespace counts as blank, so domain2 loads without any error
        // callback.
        val activity = startLoaded(site.copy(domain = " "))

        assertEquals("https://two.example/", shadowOf(webView(activity)).lastLoadedUrl)
    }

    @Test
    fun progressBarShowsWhileAPageLoads() {
        val activity = startLoaded()
        val webView = webView(activity)
        val client = shadowOf(webView).webViewClient
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)

        client.onPageStarted(webView, "https://one.example/", null)
        assertEquals(View.VISIBLE, progressBar.visibility)
        client.onPageFinished(webView, "https://one.example/")
        assertEquals(View.GONE, progressBar.visibility)
        client.onPageStarted(webView, "https://one.example/", null)
        // An error, even one outside the main frame, hides the bar that onPageStarted showed.
        client.onReceivedError(webView, mainFrame(false), error)
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun onlyTelegramLinksOpenOutsideTheWebView() {
        val activity = startLoaded()
        val webView = webView(activity)
        val client = shadowOf(webView).webViewClient

        // Both http and https t.me links must return true and start an ACTION_VIEW intent with the
        // exact URL.
        for (url in listOf("https://t.me/channel", "http://t.me/channel")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, object : WebResourceRequest by mainFrame(true) {
                override fun getUrl() = Uri.parse(url)
            }))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }
        // Any other URL stays in the WebView: false, and no activity started.
        assertFalse(client.shouldOverrideUrlLoading(webView, mainFrame(true)))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun fileChooserAnswersThePageOnceWithThePickOrNull() {
        val activity = startLoaded()
        val webView = webView(activity)
        val chrome = shadowOf(webView).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        // Recording it?.toList() keeps a null answer as null, so the list shows exactly what the
        // page received and how many times.
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        val picked = Uri.parse("content://files/1")

        assertTrue(chrome.onShowFileChooser(webView, callback, params))
        // Request code 1002 is how the activity matches the result to the pending chooser
        // callback.
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1002, chooser.requestCode)
        // ShadowFileChooserParams parses this result: RESULT_OK with data gives [picked]. The
        // second, cancelled round gives null, so answers must be [[picked], null].
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        chrome.onShowFileChooser(webView, callback, params)
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(picked), null), answers)

        // checkActivities(true) makes starting an unresolvable intent throw, so onShowFileChooser
        // must return false and show the toast.
        shadowOf(app).checkActivities(true)
        assertFalse(chrome.onShowFileChooser(webView, callback, params))
        assertEquals("파일선택기를 열 수 없습니다.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Arguments are url, user agent, content disposition, mime type and length 10.
     */
    private fun download(activity: MainActivity) = shadowOf(webView(activity)).downloadListener
        .onDownloadStart("https://one.example/files/report.pdf", "Agent/1", "attachment", "application/pdf", 10)

    private fun downloads(activity: MainActivity) = shadowOf(activity.getSystemService(DownloadManager::class.java))

    @Test
    fun downloadIsEnqueuedIntoDownloads() {
        val activity = startLoaded()
        download(activity)

        val request = shadowOf(downloads(activity).getRequest(0))
        assertEquals(1, downloads(activity).requestCount)
        assertEquals("https://one.example/files/report.pdf", request.uri.toString())
        assertEquals("application/pdf", request.mimeType)
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "Agent/1" })
        // Title and file name both come from the URL's last path segment, report.pdf, and the file
        // is placed under Download.
        assertEquals("report.pdf", request.title)
        assertTrue(request.destination.path!!.endsWith("/Download/report.pdf"))
        assertEquals("파일 다운로드 중", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadBeforeSdk29AsksForStoragePermissionFirst() {
        val activity = startLoaded()
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is patched through reflection to take the pre-29 path. The finally block
        // restores it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            download(activity)
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(1001, asked.requestCode)
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
            // Without permission, 1001 is requested and nothing is enqueued; once the permission
            // is granted, the same download is enqueued.
            assertEquals(0, downloads(activity).requestCount)

            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            download(activity)
            assertEquals(1, downloads(activity).requestCount)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }

        // The results are fed in directly: a grant shows the retry toast, while a denial or an
        // empty result array both show the failure toast.
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(1001, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("권한 허용. 파일을 다시 다운로드 받아주세요", ShadowToast.getTextOfLatestToast())
        activity.onRequestPermissionsResult(1001, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("권한 실패. 파일을 다운로드 받을 수 없습니다.", ShadowToast.getTextOfLatestToast())
        // The reset clears the previous identical toast, so the next assertion can only pass if
        // the empty result shows it again.
        ShadowToast.reset()
        activity.onRequestPermissionsResult(1001, permissions, intArrayOf())
        assertEquals("권한 실패. 파일을 다운로드 받을 수 없습니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun resumeResumesTheWebViewAndResetsPageData() {
        // launch's setup() runs onResume, which must resume the WebView and evaluate
        // backGroundDataReset().
        val webView = webView(startLoaded())

        assertTrue(shadowOf(webView).wasOnResumeCalled())
        assertEquals("javascript:backGroundDataReset()", shadowOf(webView).lastEvaluatedJavascript)
    }
}
