/*
 * Hosts one full-screen WebView whose start URL is fetched from a remote endpoint at launch.
 * onCreate configures the WebView first, then asks the primary endpoint through Retrofit for two
 * domains; a failed call or a non-SUCCESS reply falls back once to the secondary endpoint. The
 * first usable domain is loaded, and a main-frame load error while on it switches to domain2,
 * tracked through currentDomainIndex. When both endpoints or both domains fail, a network-error
 * dialog offers to restart the activity or exit. File uploads and downloads from the page are
 * bridged to Android's file chooser and DownloadManager.
 */
package vn.dradetia.hal.jw

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import vn.dradetia.hal.jw.retrofit.data.EndpointRequest
import vn.dradetia.hal.jw.retrofit.data.EndpointResponse
import vn.dradetia.hal.jw.retrofit.service.MtsUrlService
import vn.dradetia.hal.jw.util.Utils

class MainActivity : AppCompatActivity() {
    /**
     * The two request codes let onRequestPermissionsResult and onActivityResult pick out their own
     * results, so they must differ from each other.
     */
    private val STORAGE_PERMISSION_REQUEST_CODE = 1001
    private val FILE_CHOOSER_REQUEST_CODE = 1002
    private lateinit var myWebView: WebView
    /**
     * Set in onShowFileChooser and answered in onActivityResult; the WebView expects one
     * onReceiveValue call per chooser, after which the field is cleared.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private lateinit var progressBar: ProgressBar

    /**
     * Both come from the endpoint response. currentDomainIndex is 0 while domain is loaded and 1
     * once domain2 is, and onReceivedError reads it to decide whether a fallback domain remains.
     */
    private var domain: String? = null
    private var domain2: String? = null
    private var currentDomainIndex: Int = 0

    private var isShowDialog = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)


        myWebView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progressBar)

        // setupWebView must run before getEndpoint, because the endpoint callback calls loadDomain
        // on myWebView and the clients must already be attached to show progress and catch load
        // errors.
        setupWebView()
        getEndpoint()

    }

    private fun getEndpoint() {
        val siteName = getString(R.string.site_name)
        // The SHA-512 hash of the site name, not the name itself, is sent as the code; type in
        // the request is always "all".
        val code = Utils.computeSHA512Hash(siteName)

        Log.i("API", "siteName = $siteName")
        Log.i("API", "code = $code")

        // Only the primary endpoint is read here; endpoint2 is read from resources only when the
        // first call fails.
        val endpointUrl = getString(R.string.endpoint1)
        getEndpointFromServer(endpointUrl, code, false)
    }

    /**
     * Builds a new Retrofit client for baseUrl on every call and enqueues the request
     * asynchronously; on Android Retrofit delivers the callbacks on the main thread, so they can
     * touch the WebView directly. isSecondary marks the second attempt so handleEndpointFailure
     * stops after it.
     */
    private fun getEndpointFromServer(baseUrl: String, code: String, isSecondary: Boolean) {

        Log.i("API", "Endpoint call: $baseUrl")

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val api = retrofit.create(MtsUrlService::class.java)

        api.getEndpoint(
            EndpointRequest(
                code = code,
                type = "all"
            )
        ).enqueue(object : Callback<EndpointResponse> {

            override fun onResponse(
                call: Call<EndpointResponse>,
                response: Response<EndpointResponse>
            ) {
                Log.i("API", "Endpoint response success ${response.body().toString()}")

                // Loading only proceeds for a successful HTTP reply with a non-null body whose
                // resultCode equals "SUCCESS"; any other resultCode goes to the endpoint fallback.
                if (response.isSuccessful) {
                    val endpointResponse = response.body()

                    if (endpointResponse != null) {
                        if (endpointResponse.resultCode == "SUCCESS") {
                            Log.i("API", "Endpoint response success")
                            Log.i("API", "resultCode = ${endpointResponse.resultCode}")
                            Log.i("API", "domain = ${endpointResponse.result.domain}")
                            Log.i("API", "domain2 = ${endpointResponse.result.domain2}")

                            // Both domains are stored before loadDomain so loadDomain2 and
                            // onReceivedError can still reach domain2 after the first page starts
                            // loading.
                            domain = endpointResponse.result.domain
                            domain2 = endpointResponse.result.domain2

                            loadDomain()
                            return
                        }

                        Log.e("API", "Endpoint response endpointResponse.resultCode not success")
                        handleEndpointFailure(code, isSecondary)
                        return
                    }

                    Log.e("API", "Endpoint response body null")
                }
            }

            override fun onFailure(call: Call<EndpointResponse>, t: Throwable) {
                Log.e("API", "Endpoint connection failed", t)

                handleEndpointFailure(code, isSecondary)
            }
        })
    }

    /**
     * A primary failure retries once against endpoint2 with the same hash; that second call
     * carries isSecondary true, so its failure ends in the error dialog and no third request is
     * made.
     */
    private fun handleEndpointFailure(code: String, isSecondary: Boolean) {
        if (!isSecondary) {
            Log.e("API", "Primary endpoint failed")
            Log.i("API", "Try secondary endpoint")

            val endpointUrl2 = getString(R.string.endpoint2)
            getEndpointFromServer(endpointUrl2, code, true)
        } else {
            Log.e("API", "All endpoint servers failed")
            showDialog("서버와 통신이 원할하지 않습니다.(1)")
        }
    }

    /**
     * Loads domain when it is neither null nor blank and marks index 0; otherwise control goes on
     * to domain2. Example: domain "" and domain2 set gives a load of domain2 with index 1.
     */
    private fun loadDomain() {
        if (!domain.isNullOrBlank()) {
            currentDomainIndex = 0
            Log.i("WEBVIEW", "Load domain: $domain")
            myWebView.loadUrl(domain!!)
            return
        }

        if (!domain.isNullOrBlank()) {
            loadDomain2()
            return
        }

        Log.e("WEBVIEW", "domain is empty")
        loadDomain2()
    }

    /**
     * If domain2 is also null or blank, nothing is loaded and the user sees only the dialog.
     */
    private fun loadDomain2() {
        if (!domain2.isNullOrBlank()) {
            currentDomainIndex = 1
            Log.i("WEBVIEW", "Try secondary domain: $domain2")
            myWebView.loadUrl(domain2!!)
            return
        }

        Log.e("WEBVIEW", "domain2 is empty")
        showDialog("사버와 통신이 원할하지 안습니다.(2)")
    }


    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {

        // Shows the progress bar while a page loads, sends t.me links out of the WebView and
        // reacts to main-frame load errors.
        myWebView.setWebViewClient(object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
            }

            // Returning true stops the WebView from loading the URL itself. t.me links over http
            // or https go to an ACTION_VIEW intent instead; if no app can take it, the exception
            // is logged and the link is still not loaded in the WebView. Every other URL returns
            // false and loads inside the WebView.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()

                Log.i("WEBVIEW", "URL clicked: $url")

                if (url.startsWith("https://t.me/") || url.startsWith("http://t.me/")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        Log.e("WEBVIEW", "Telegram open failed", e)
                    }

                    return true
                }

                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                progressBar.visibility = View.GONE

                // Only main-frame failures count; errors for images, scripts or other subresources
                // leave the page alone. Example: the primary domain is unreachable, index is 0, so
                // loadDomain2 sets index 1; a second main-frame error then shows the dialog.
                if (request?.isForMainFrame == true) {
                    val errorCode = error?.errorCode
                    val failedUrl = request?.url

                    Log.e("WEBVIEW", "HTTP error: $errorCode $failedUrl")

                    if (currentDomainIndex == 0) {
                        Log.i("WEBVIEW", "Primary domain HTTP error. Try secondary.")
                        loadDomain2()
                        return
                    }

                    Log.e("WEBVIEW", "All domains HTTP failed")
                    showDialog("사버와 통신이 원할하지 안습니다.(2)")
                }
            }
        })

        myWebView.webChromeClient = object : WebChromeClient() {
            // Stores the callback for onActivityResult and launches the chooser intent built from
            // the page's file input settings. Returning true tells the WebView the callback will
            // be answered; if startActivityForResult throws, the callback is dropped, a toast is
            // shown and false is returned.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                this@MainActivity.filePathCallback = filePathCallback
                val intent = fileChooserParams?.createIntent()
                if (intent != null) {
                    try {
                        startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE)
                    } catch (e: Exception) {
                        this@MainActivity.filePathCallback = null
                        Toast.makeText(this@MainActivity, "파일선택기를 열 수 없습니다.", Toast.LENGTH_SHORT).show()
                        return false
                    }
                }

                return true
            }
        }

        // Web Settings
        myWebView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        myWebView.settings.setJavaScriptEnabled(true)
        myWebView.settings.domStorageEnabled = true

        // On API 29 and above the download is enqueued without a permission request. On older
        // versions WRITE_EXTERNAL_STORAGE must be granted first, and a download that triggers the
        // request is not resumed, so the user must start it again, as the toast in
        // onRequestPermissionsResult says.
        myWebView.setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            // SDK 29 이상인 경우, Scoped Storage를 사용
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                downloadFileUsingScopedStorage(url, userAgent, contentDisposition, mimetype)
            } else {
                // SDK 28 이하인 경우, 권한 확인 후 다운로드
                if (ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        STORAGE_PERMISSION_REQUEST_CODE
                    )
                } else {
                    downloadFile(url, userAgent, contentDisposition, mimetype)
                }
            }
        })

        // 텍스트 크기를 고정
        // Fixes text scaling at 100% so the system font size setting does not change the page
        // layout.
        myWebView.settings.textZoom = 100 // 100%로 고정

        // The marker is appended to the default user agent with no separator, so every request
        // from this WebView carries it.
        myWebView.settings.setUserAgentString(myWebView.settings.getUserAgentString() + "mobileTradingSystem")

    }

    override fun onResume() {
        super.onResume()
        myWebView.onResume()
        // Calls the page function backGroundDataReset on every resume, including the first one
        // right after onCreate; the returned value is only printed.
        myWebView.evaluateJavascript("javascript:backGroundDataReset()") { value ->
            println("JavaScript result: $value")
        }
    }

    private fun downloadFile(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimetype: String
    ) {
        // The WebView's User-Agent is passed on to the download request, and both the title and
        // the saved file name come from getFileNameFromUrl.
        val request = DownloadManager.Request(Uri.parse(url))
        request.setMimeType(mimetype)
        request.addRequestHeader("User-Agent", userAgent)
        request.setDescription("다운로드 중...")
        request.setTitle(getFileNameFromUrl(url))

        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        // Scoped Storage 대신 외부 다운로드 폴더 사용
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS, getFileNameFromUrl(
                url
            )
        )

        // DownloadManager runs the transfer in the system service, which shows progress and a
        // notification on completion, so the activity keeps no reference to the download.
        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager?
        manager!!.enqueue(request)

        Toast.makeText(this, "파일 다운로드 중", Toast.LENGTH_LONG).show()
    }

    private fun downloadFileUsingScopedStorage(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimetype: String
    ) {
        // Builds the same request as downloadFile and saves into the public Downloads directory
        // under the URL's last path segment.
        val request = DownloadManager.Request(Uri.parse(url))
        request.setMimeType(mimetype)
        request.addRequestHeader("User-Agent", userAgent)
        request.setDescription("다운로드 중...")
        request.setTitle(getFileNameFromUrl(url))

        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        // Scoped Storage 사용
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS, getFileNameFromUrl(
                url
            )
        )

        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager?
        manager!!.enqueue(request)

        Toast.makeText(this, "파일 다운로드 중", Toast.LENGTH_LONG).show()
    }

    fun getFileNameFromUrl(url: String): String {
        val uri = Uri.parse(url)
        return uri.lastPathSegment ?: "unknown_file"
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // An empty grantResults means the request was interrupted and is reported the same as
            // a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 권한 허용된 경우
                Toast.makeText(this, "권한 허용. 파일을 다시 다운로드 받아주세요", Toast.LENGTH_LONG)
                    .show()
            } else {
                // 권한 거부된 경우
                Toast.makeText(this, "권한 실패. 파일을 다운로드 받을 수 없습니다.", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * parseResult turns the returned intent into the Uri array the page expects, and a cancel
     * delivers null, which the WebView takes as no file chosen. Clearing filePathCallback
     * afterwards means each callback is answered once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            val callback = filePathCallback
            if (resultCode == RESULT_OK) {
                callback?.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(
                        resultCode, data
                    )
                )
            } else {
                callback?.onReceiveValue(null)
            }
            filePathCallback = null
        }
    }


    /**
     * Retry restarts MainActivity with CLEAR_TOP and finishes this instance, so a new onCreate
     * repeats the whole endpoint lookup; Exit finishes the activity and ends the process with
     * System.exit(0).
     */
    private fun showDialog(msg: String) {
        AlertDialog.Builder(this)
            .setTitle("네트워크 에러")
            .setMessage(msg)
            .setPositiveButton("재시도") { dialog, _ ->
                isShowDialog = false
                dialog.dismiss()
                val intent = Intent(this, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            }
            .setNeutralButton("종료") { dialog, which ->
                isShowDialog = false
                dialog.dismiss()
                finish()
                System.exit(0)
            }
            .create()
            .show()
    }
}
