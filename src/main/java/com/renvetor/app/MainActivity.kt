/*
 * Hosts one full-screen WebView that loads a fixed start page and links it to the device. onCreate
 * wires everything in order: result launchers, WebView settings, the "AndroidApp" JavaScript
 * bridge, a chrome client for progress, uploads and dialogs, and a view client that sends links to
 * outside apps by scheme or host and keeps http(s) pages in the view. A file upload parks its
 * WebView callback in mFilePathCallback or mUploadMessage until fileChooserLauncher returns; if
 * storage permission is missing, permissionLauncher runs first and pendingChooserIntent is
 * relaunched on grant. The Firebase messaging token is pushed into the page both when it arrives
 * and after every page load, and each load also injects a script that switches swipe-to-refresh
 * off and on through the bridge.
 */
package com.renvetor.app

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "MainActivity"
    }
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Stays empty until the Firebase token task succeeds; injectFCMToken takes an empty value to
     * mean no token yet and skips injection.
     */
    private var fcmToken: String = ""
    /**
     * Its result callback either relaunches the saved chooser intent or resolves any waiting
     * upload callback with null, so a denied request never leaves the page waiting.
     */
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    /**
     * Shared by the modern and legacy choosers; its result callback delivers the picked URIs to
     * whichever upload callback is set and then clears both.
     */
    private lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    /**
     * Upload callback handed over by onShowFileChooser. It must get exactly one value, an array or
     * null. Each place that delivers a value also sets this back to null so it is never called
     * twice.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Array-typed wrapper around a legacy single-Uri callback, so the shared result code can feed
     * both kinds of request the same way.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Chooser intent held while the permission dialog is open; retryFileChooser launches it after
     * every permission is granted.
     */
    private var pendingChooserIntent: Intent? = null
    private val FILECHOOSER_RESULTCODE = 1

    /**
     * Setup order matters: the launchers are registered before the activity starts, and the
     * settings and bridge are in place before the first loadUrl, so the start page loads with
     * JavaScript and "AndroidApp" already available.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Log.d(TAG, "=== MainActivity Created ===")

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)

        // registerForActivityResult must run before the activity reaches STARTED, so both
        // launchers are created here and never later in a callback.
        initializePermissionLauncher()
        initializeFileChooserLauncher()
        // Remote inspection of the WebView is switched on only when the installed package carries
        // the debuggable flag.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
            Log.d(TAG, "WebView debugging enabled")
        }

        setupWebViewSettings()

        // The name "AndroidApp" must match what the injected scroll script looks up on window.
        // Adding the bridge before any page loads makes it visible from the first document.
        webView.addJavascriptInterface(WebAppInterface(), "AndroidApp")
        Log.d(TAG, "JavaScript interface added")

        setupSwipeRefreshLayout()

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Any value under 100 keeps the bar shown; onPageStarted and onPageFinished set it
                // as well, so the last of these calls decides.
                progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                Log.d(TAG, "📁 File chooser triggered")
                // A new chooser request can come before the last one was answered. The old
                // callback is given null first, because WebView expects every callback it hands
                // out to get a value.
                mFilePathCallback?.onReceiveValue(null)
                mFilePathCallback = filePathCallback

                val intent = fileChooserParams?.createIntent()
                // Returning true tells WebView the app will call filePathCallback itself, either
                // from the chooser result or from the permission result.
                return try {
                    if (checkStoragePermissions()) {
                        fileChooserLauncher.launch(intent)
                    } else {
                        // The launch is deferred, and the callback stays in mFilePathCallback
                        // until permissionLauncher reports back.
                        pendingChooserIntent = intent
                        requestStoragePermissions()
                    }
                    true
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Cannot open file chooser", e)
                    // On false WebView treats the request as not taken, so the stored callback is
                    // dropped and is not called later.
                    mFilePathCallback = null
                    Toast.makeText(this@MainActivity, "Cannot open file chooser", Toast.LENGTH_SHORT).show()
                    false
                }
            }

            @Deprecated("Deprecated in Android")
            fun openFileChooser(uploadMsg: ValueCallback<Uri>?) {
                // The one- and two-argument forms only fill in defaults and pass on, so all legacy
                // requests end in the three-argument version.
                openFileChooser(uploadMsg, "*/*")
            }

            @Deprecated("Deprecated in Android")
            fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String?) {
                openFileChooser(uploadMsg, acceptType, null)
            }

            // Matches the hidden legacy WebChromeClient callback, so it is dispatched to at runtime
            @Deprecated("Deprecated in Android")
            override fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String?, capture: String?) {
                Log.d(TAG, "📁 Legacy file chooser triggered")
                // The array result is cut down to its first element. For example, [a, b] sends a,
                // while an empty array or null sends null to the page.
                mUploadMessage = ValueCallback { value ->
                    uploadMsg?.onReceiveValue(value?.takeIf { it.isNotEmpty() }?.get(0))
                }

                // acceptType and capture are not read; this legacy path always offers an image
                // picker wrapped in a system chooser.
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "image/*"
                }

                try {
                    if (checkStoragePermissions()) {
                        fileChooserLauncher.launch(Intent.createChooser(intent, "File Chooser"))
                    } else {
                        pendingChooserIntent = Intent.createChooser(intent, "File Chooser")
                        requestStoragePermissions()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Cannot open legacy file chooser", e)
                    mUploadMessage = null
                    Toast.makeText(this@MainActivity, "Cannot open file chooser", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
                Log.d(TAG, "🔔 JavaScript alert dialog triggered: $message")

                // Returning true below means WebView waits for result to be settled, and page
                // script stays blocked until then, so every exit from the dialog settles it.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Alert")
                    .setMessage(message ?: "")
                    .setPositiveButton("OK") { _, _ ->
                        result.confirm()
                        Log.d(TAG, "✅ User acknowledged alert")
                    }
                    .setOnCancelListener {
                        // Back or an outside tap confirms too, since an alert has only one
                        // outcome.
                        result.confirm()
                        Log.d(TAG, "✅ Alert dismissed")
                    }
                    .create()
                    .show()

                return true
            }

            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
                Log.d(TAG, "🔘 JavaScript confirm dialog triggered: $message")

                // OK resolves the page's confirm() to true. The Cancel button and dismissal both
                // call cancel, which resolves it to false.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Confirm")
                    .setMessage(message ?: "Are you sure?")
                    .setPositiveButton("OK") { _, _ ->
                        result.confirm()
                        Log.d(TAG, "✅ User confirmed dialog")
                    }
                    .setNegativeButton("Cancel") { _, _ ->
                        result.cancel()
                        Log.d(TAG, "❌ User cancelled dialog")
                    }
                    .setOnCancelListener {
                        result.cancel()
                        Log.d(TAG, "❌ Dialog cancelled by user")
                    }
                    .create()
                    .show()

                return true
            }

            override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult): Boolean {
                Log.d(TAG, "📝 JavaScript prompt dialog triggered: $message")
                // Returning false leaves prompt() to WebView's default handling; the override only
                // adds a log line.
                return false
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.d(TAG, "📱 Page started loading: $url")
                // Shows the bar at once on navigation, before any progress callback comes in.
                progressBar.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.d(TAG, "✅ Page finished loading: $url")
                progressBar.visibility = View.GONE
                // The normal end of a swipe refresh. The 15-second timeout in
                // setupSwipeRefreshLayout only acts if neither this nor an error callback has
                // cleared the spinner.
                swipeRefreshLayout.isRefreshing = false
                Log.d(TAG, "🔄 Swipe refresh animation stopped")

                // Runs after every finished load, because a reload or navigation gives a fresh
                // window without setFCMToken state or the touch listeners.
                injectFCMToken()
                injectScrollableAreaDetection()

                super.onPageFinished(view, url)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                Log.e(TAG, "❌ WebView error loading ${request?.url}: ${error?.description}")
                // These error callbacks also fire for subresources, so one failed image can end
                // the refresh spinner while the page is still loading.
                swipeRefreshLayout.isRefreshing = false
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                Log.e(TAG, "❌ HTTP error loading ${request?.url}: ${errorResponse?.statusCode}")
                swipeRefreshLayout.isRefreshing = false
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                Log.e(TAG, "🔒 SSL error: $error")
                swipeRefreshLayout.isRefreshing = false
                // cancel() makes the load fail instead of going on with the certificate error.
                handler?.cancel()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // If request were null, the safe call gives null and toString() yields "null",
                // which matches no branch but the last and is blocked.
                val url = request?.url.toString()
                val host = request?.url?.host.orEmpty()
                Log.d(TAG, "🔗 Intercepted URL: $url")

                when {
                    url.startsWith("tg://") || url.startsWith("tg:") || url.startsWith("telegram:") -> {
                        Log.d(TAG, "📲 Handling Telegram deep link: $url")
                        try {
                            val deepLinkUrl = if (url.startsWith("tg:") && !url.startsWith("tg://")) {
                                url.replace("tg:", "tg://")
                            } else {
                                url
                            }

                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUrl))
                            if (intent.resolveActivity(packageManager) != null) {
                                startActivity(intent)
                                Log.d(TAG, "✅ Telegram app opened")
                            } else {
                                val fallbackUrl = if (deepLinkUrl.contains("resolve?domain=")) {
                                    val domain = deepLinkUrl.substringAfter("domain=").substringBefore("&")
                                    "https://t.me/$domain"
                                } else {
                                    "https://t.me/example_channel"
                                }
                                val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
                                startActivity(fallbackIntent)
                                Log.d(TAG, "📱 Telegram not installed, opening in browser: $fallbackUrl")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "❌ Error opening Telegram", e)
                            // A failure at any step above, such as startActivity finding no
                            // activity, ends at the fixed channel page.
                            val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"))
                            startActivity(fallbackIntent)
                        }
                        return true
                    }

                    // Handle Telegram web links
                    host == "t.me" || host == "telegram.me" -> {
                        Log.d(TAG, "📲 Handling Telegram URL: $url")
                        try {
                            val channel = if (url.contains("t.me/")) {
                                url.substringAfter("t.me/").substringBefore("?")
                            } else {
                                url.substringAfter("telegram.me/").substringBefore("?")
                            }

                            val tgIntent = Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=$channel"))
                            if (tgIntent.resolveActivity(packageManager) != null) {
                                startActivity(tgIntent)
                                Log.d(TAG, "✅ Telegram app opened for domain: $channel")
                            } else {
                                // Without an app the untouched web URL goes to an outside browser,
                                // not back into this WebView.
                                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                startActivity(browserIntent)
                                Log.d(TAG, "📱 Telegram not installed, opening in external browser")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "❌ Error handling Telegram URL", e)
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            startActivity(browserIntent)
                        }
                        return true
                    }

                    // Handle YouTube links
                    host == "youtu.be" || host == "youtube.com" || host.endsWith(".youtube.com") -> {
                        Log.d(TAG, "🎬 Handling YouTube URL")
                        try {
                            // A null id, e.g. for a channel or search page, makes the intent below
                            // carry the original https URL.
                            val videoId = extractYouTubeVideoId(url)
                            val youtubeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(videoId?.let { "vnd.youtube:$it" } ?: url))

                            if (youtubeIntent.resolveActivity(packageManager) != null) {
                                startActivity(youtubeIntent)
                                Log.d(TAG, "✅ YouTube app opened for video: $videoId")
                            } else {
                                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                startActivity(browserIntent)
                                Log.d(TAG, "📱 YouTube app not installed, opening in browser")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "❌ Error opening YouTube", e)
                            // On failure the page is loaded inside this WebView instead.
                            view?.loadUrl(url)
                        }
                        return true
                    }

                    url.startsWith("vnd.youtube://") || url.startsWith("youtube://") -> {
                        Log.d(TAG, "🎬 Handling YouTube app deep link")
                        try {
                            val youtubeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            if (youtubeIntent.resolveActivity(packageManager) != null) {
                                startActivity(youtubeIntent)
                                Log.d(TAG, "✅ YouTube app opened via deep link")
                            } else {
                                // With no app, the deep link is turned into a watch page and shown
                                // inside the WebView.
                                val browserUrl = convertYouTubeDeepLinkToWeb(url)
                                view?.loadUrl(browserUrl)
                                Log.d(TAG, "📱 YouTube app not installed, opening in browser: $browserUrl")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "❌ Error opening YouTube deep link", e)
                            view?.loadUrl("https://www.youtube.com")
                        }
                        return true
                    }

                    // Handle other common deep links
                    url.startsWith("whatsapp://") || url.startsWith("fb://") ||
                            url.startsWith("instagram://") || url.startsWith("twitter://") ||
                            url.startsWith("market://") || url.startsWith("sms:") ||
                            url.startsWith("tel:") || url.startsWith("mailto:") -> {
                        Log.d(TAG, "📱 Handling external app link: $url")
                        try {
                            // No fallback exists for these schemes; with no matching app the user
                            // only sees a toast, and the WebView stays on its page.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            if (intent.resolveActivity(packageManager) != null) {
                                startActivity(intent)
                                Log.d(TAG, "✅ External app opened")
                            } else {
                                Log.w(TAG, "❌ No app available for: $url")
                                Toast.makeText(this@MainActivity, "No app available to handle this link", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "❌ Error opening external app", e)
                            Toast.makeText(this@MainActivity, "Error opening link", Toast.LENGTH_SHORT).show()
                        }
                        return true
                    }

                    // Handle regular web URLs - Load in WebView
                    url.startsWith("http://") || url.startsWith("https://") -> {
                        Log.d(TAG, "🌐 Loading web URL in WebView: $url")
                        // Loading through loadUrl and returning true keeps every http(s) link,
                        // including hosts not matched above, inside this WebView.
                        view?.loadUrl(url)
                        return true
                    }

                    // Block unknown schemes
                    else -> {
                        // Any scheme not listed above, for example "intent:", "geo:" or "about:",
                        // lands here and is neither loaded nor passed to another app.
                        Log.w(TAG, "🚫 Blocking unknown URL scheme: $url")
                        Toast.makeText(this@MainActivity, "This link type is not supported", Toast.LENGTH_SHORT).show()
                        return true
                    }
                }
            }
        }

        getFCMToken()

        if (isNetworkAvailable()) {
            Log.d(TAG, "🚀 Loading main URL: https://main.app.example/")
            // With no network at launch nothing is loaded, and only a swipe refresh or a link can
            // start a load later.
            webView.loadUrl("https://main.app.example/")
        } else {
            Log.w(TAG, "📶 No network, cannot load URL")
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show()
        }

        // Registered with the activity as lifecycle owner, so it is removed on destroy. It walks
        // the WebView history first and closes the activity only when no history is left.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Log.d(TAG, "🔙 Back button pressed")
                if (webView.canGoBack()) {
                    Log.d(TAG, "↩️ WebView can go back, navigating back")
                    webView.goBack()
                } else {
                    Log.d(TAG, "🚪 No back history, finishing activity")
                    finish()
                }
            }
        })

        Log.d(TAG, "=== MainActivity Setup Complete ===")
    }

    private fun initializePermissionLauncher() {
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            if (permissions.values.all { it }) {
                Log.d(TAG, "✅ Storage permissions granted")
                retryFileChooser()
            } else {
                Log.w(TAG, "❌ Storage permissions denied")
                Toast.makeText(this, "Storage permissions are required for file uploads", Toast.LENGTH_LONG).show()
                // Both kinds of callback are resolved with null, since either the modern or the
                // legacy path may have started this request.
                mFilePathCallback?.onReceiveValue(null)
                mFilePathCallback = null
                mUploadMessage?.onReceiveValue(null)
                mUploadMessage = null
            }
        }
    }

    private fun initializeFileChooserLauncher() {
        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            Log.d(TAG, "📁 File chooser result received: ${result.resultCode}")

            if (result.resultCode == RESULT_OK) {
                val data = result.data
                // A single pick comes in data and gives an array of one; a multi-pick comes in
                // clipData, e.g. 3 items give an array of 3. If both are set, only data is used,
                // and with neither the page gets null.
                val results = when {
                    data?.data != null -> arrayOf(data.data!!)
                    data?.clipData != null -> {
                        val count = data.clipData!!.itemCount
                        Array(count) { i -> data.clipData!!.getItemAt(i).uri }
                    }
                    else -> null
                }

                // Both are offered the same array; whichever is null is skipped by the safe call.
                mFilePathCallback?.onReceiveValue(results)
                mUploadMessage?.onReceiveValue(results)
            } else {
                mFilePathCallback?.onReceiveValue(null)
                mUploadMessage?.onReceiveValue(null)
            }

            // Cleared on every outcome, so a later chooser request never finds a stale callback.
            mFilePathCallback = null
            mUploadMessage = null
        }
    }

    private fun setupWebViewSettings() {
        webView.settings.apply {
            // JavaScript, DOM storage and the database API must be on for the start page and for
            // both injected scripts to run.
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            allowFileAccess = false
            allowContentAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            userAgentString = "Mozilla/5.0 (Linux; Android 10; WebView App) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36"
            useWideViewPort = true
            loadWithOverviewMode = true
            // With multiple windows off, target=_blank links and window.open load in this same
            // WebView rather than asking for a new window.
            setSupportMultipleWindows(false)
            // The property only exists from API 26, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
        }

        Log.d(TAG, "WebView settings configured with enhanced performance and file upload support")
    }

    private fun setupSwipeRefreshLayout() {
        swipeRefreshLayout.setColorSchemeResources(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )

        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white)
        swipeRefreshLayout.setDistanceToTriggerSync(120)
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT)

        swipeRefreshLayout.setOnRefreshListener {
            Log.d(TAG, "🔄 Swipe to refresh triggered")

            if (isNetworkAvailable()) {
                Log.d(TAG, "📶 Network available, reloading WebView")

                // Any load in progress is stopped and the cache, disk files included, is cleared,
                // so reload() fetches the current page from the network.
                webView.stopLoading()
                webView.clearCache(true)

                webView.reload()

                // The timer is not cancelled when the page finishes; it checks isRefreshing when
                // it fires, so it only acts if the spinner is still running after 15 seconds.
                webView.postDelayed({
                    if (swipeRefreshLayout.isRefreshing) {
                        Log.w(TAG, "⏰ Refresh timeout - stopping animation")
                        swipeRefreshLayout.isRefreshing = false
                        Toast.makeText(this, "Refresh timeout", Toast.LENGTH_SHORT).show()
                    }
                }, 15000)

            } else {
                Log.w(TAG, "📶 No network available")
                // The spinner is stopped at once here, because no load will start that could clear
                // it later.
                swipeRefreshLayout.isRefreshing = false
                Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show()
            }
        }

        Log.d(TAG, "SwipeRefreshLayout configured with timeout handling")
    }

    private fun extractYouTubeVideoId(url: String): String? {
        return when {
            // Each branch takes the text after a marker up to the first separator, e.g.
            // "youtube.com/watch?v=abc&list=x" gives "abc".
            url.contains("youtube.com/watch?v=") -> {
                url.substringAfter("v=").substringBefore("&")
            }
            url.contains("youtu.be/") -> {
                url.substringAfter("youtu.be/").substringBefore("?")
            }
            // "youtube.com/v/abc?x=1" gives "abc". Other YouTube URLs give null, so the caller
            // opens the URL as it is.
            url.contains("youtube.com/v/") -> {
                url.substringAfter("v/").substringBefore("?")
            }
            else -> null
        }
    }

    private fun convertYouTubeDeepLinkToWeb(deepLink: String): String {
        return when {
            deepLink.startsWith("vnd.youtube://") -> {
                val videoId = deepLink.substringAfter("vnd.youtube://")
                "https://www.youtube.com/watch?v=$videoId"
            }
            deepLink.startsWith("youtube://") -> {
                val videoId = deepLink.substringAfter("youtube://")
                "https://www.youtube.com/watch?v=$videoId"
            }
            else -> "https://www.youtube.com"
        }
    }

    private fun getFCMToken() {
        Log.d(TAG, "🔑 Requesting FCM token...")
        // The token comes back asynchronously. Storing it and injecting right away covers a token
        // that arrives after the page has finished, while onPageFinished covers one that arrives
        // first.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    fcmToken = task.result
                    Log.d(TAG, "✅ FCM Token obtained: ${fcmToken.take(10)}...${fcmToken.takeLast(10)}")
                    Log.d(TAG, "📊 Token length: ${fcmToken.length} characters")
                    injectFCMToken()
                } else {
                    Log.e(TAG, "❌ Failed to get FCM token", task.exception)
                    Toast.makeText(this, "Failed to get notification token", Toast.LENGTH_SHORT).show()
                }
            }

        // A second token request whose result is only logged; it does not change fcmToken.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            Log.d(TAG, "🔑 Current FCM token: ${token.take(10)}...")
        }
    }

    private fun injectFCMToken() {
        // Returns quietly until the Firebase task has filled fcmToken, so the early call from
        // onPageFinished on the first load does nothing.
        if (fcmToken.isNotEmpty()) {
            // The token is spliced into a single-quoted JS string. Pages without
            // window.setFCMToken only get a console message and no error.
            val jsCode = "javascript: if(typeof window.setFCMToken === 'function') { window.setFCMToken('" + fcmToken +
                "'); } else { console.log('setFCMToken function not found'); }"

            Log.d(TAG, "💉 Injecting FCM token to WebView")
            // The token is masked as *** so the full value is kept out of the log.
            Log.d(TAG, "📜 JavaScript to execute: ${jsCode.replace(fcmToken, "***")}")

            webView.evaluateJavascript(jsCode) { result ->
                Log.d(TAG, "🔙 JavaScript evaluation result: $result")
            }
        } else {
            Log.w(TAG, "💉 FCM token not available for injection")
        }
    }

    private fun injectScrollableAreaDetection() {
        // Injected after every page finish. A touchstart walks from the target up to body, and if
        // any element there scrolls or sits inside one of the listed containers, it calls
        // AndroidApp.disablePullToRefresh. Each touchend calls enablePullToRefresh 300 ms later.
        // Bootstrap modal show and hide events do the same when bootstrap is on the page.
        val scrollDetectionJS = """
        javascript: (function() {
            console.log('🔄 Scroll detection script injected');
            
            function isScrollableElement(element) {
                if (!element) return false;
                
                // Check if element is scrollable
                if (element.scrollHeight > element.clientHeight) {
                    return true;
                }
                
                // Check common modal and rules containers
                const scrollableSelectors = [
                    '.modal-body',
                    '.rules-container',
                    '.modal-content',
                    '.modal-dialog',
                    '[data-bs-toggle="modal"]',
                    '.btn[data-bs-toggle="modal"]',
                    '.scrollable',
                    '.overflow-auto'
                ];
                
                for (const selector of scrollableSelectors) {
                    if (element.closest(selector)) {
                        return true;
                    }
                }
                
                return false;
            }
            
            // Disable pull-to-refresh when touching scrollable areas
            document.addEventListener('touchstart', function(e) {
                let currentElement = e.target;
                let shouldDisable = false;
                
                // Check the element and its parents
                while (currentElement && currentElement !== document.body) {
                    if (isScrollableElement(currentElement)) {
                        shouldDisable = true;
                        break;
                    }
                    currentElement = currentElement.parentElement;
                }
                
                if (shouldDisable) {
                    console.log('🔒 Disabling pull-to-refresh for scrollable area');
                    if (window.AndroidApp && typeof AndroidApp.disablePullToRefresh === 'function') {
                        AndroidApp.disablePullToRefresh();
                    }
                }
            }, { passive: true });
            
            // Re-enable pull-to-refresh when touch ends
            document.addEventListener('touchend', function() {
                console.log('🔓 Re-enabling pull-to-refresh');
                if (window.AndroidApp && typeof AndroidApp.enablePullToRefresh === 'function') {
                    setTimeout(() => {
                        AndroidApp.enablePullToRefresh();
                    }, 300);
                }
            }, { passive: true });
            
            // Also handle modal events for Bootstrap modals
            if (typeof bootstrap !== 'undefined' && bootstrap.Modal) {
                document.addEventListener('show.bs.modal', function() {
                    console.log('🔒 Modal opened - disabling pull-to-refresh');
                    if (window.AndroidApp && typeof AndroidApp.disablePullToRefresh === 'function') {
                        AndroidApp.disablePullToRefresh();
                    }
                });
                
                document.addEventListener('hide.bs.modal', function() {
                    console.log('🔓 Modal closed - enabling pull-to-refresh');
                    if (window.AndroidApp && typeof AndroidApp.enablePullToRefresh === 'function') {
                        AndroidApp.enablePullToRefresh();
                    }
                });
            }
            
        })();
    """.trimIndent()

        // The callback receives the script's return value; the script returns nothing, so only a
        // log line comes of it.
        webView.evaluateJavascript(scrollDetectionJS) { result ->
            Log.d(TAG, "🔙 Scroll detection script injected: $result")
        }
    }

    inner class WebAppInterface {
        @JavascriptInterface
        fun openTelegramApp() {
            Log.d(TAG, "📲 WebAppInterface: openTelegramApp called")
            runOnUiThread {
                try {
                    // setPackage limits the intent to the Telegram app, so resolveActivity returns
                    // null when it is missing, and the fallback is a plain intent any browser may
                    // take.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"))
                    intent.setPackage("org.telegram.messenger")

                    if (intent.resolveActivity(packageManager) != null) {
                        Log.d(TAG, "✅ Opening Telegram app")
                        startActivity(intent)
                    } else {
                        Log.d(TAG, "📱 Telegram not installed, opening in browser")
                        Toast.makeText(this@MainActivity, "Telegram not installed, opening in browser...", Toast.LENGTH_SHORT).show()
                        val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"))
                        startActivity(fallbackIntent)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Error opening Telegram", e)
                    Toast.makeText(this@MainActivity, "Error opening Telegram", Toast.LENGTH_SHORT).show()
                }
            }
        }

        @JavascriptInterface
        fun updateFCMToken(token: String) {
            // The token from the page is only logged; fcmToken and the native side are not
            // updated.
            Log.d(TAG, "🔗 WebAppInterface: updateFCMToken called with token: ${token.take(10)}...")
            runOnUiThread {
                Log.d(TAG, "✅ FCM token received from WebView")
            }
        }

        @JavascriptInterface
        fun logMessage(message: String) {
            // Only logging happens here, so no thread switch is needed.
            Log.d(TAG, "🌐 WebView Log: $message")
        }

        @JavascriptInterface
        fun openExternalLink(url: String) {
            Log.d(TAG, "🔗 WebAppInterface: openExternalLink called with: $url")
            runOnUiThread {
                try {
                    val processedUrl = if (url.startsWith("tg:") && !url.startsWith("tg://")) {
                        url.replace("tg:", "tg://")
                    } else {
                        url
                    }

                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(processedUrl))
                    // CATEGORY_BROWSABLE restricts matches to activities that agree to be opened
                    // from links.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    if (intent.resolveActivity(packageManager) != null) {
                        Log.d(TAG, "✅ Opening external link: $processedUrl")
                        startActivity(intent)
                    } else {
                        Log.w(TAG, "❌ No app available for: $processedUrl")
                        if (processedUrl.startsWith("tg://")) {
                            val fallbackUrl = if (processedUrl.contains("resolve?domain=")) {
                                val domain = processedUrl.substringAfter("domain=").substringBefore("&")
                                "https://t.me/$domain"
                            } else {
                                "https://t.me/example_channel"
                            }
                            val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
                            startActivity(fallbackIntent)
                            Log.d(TAG, "📱 Opening Telegram fallback: $fallbackUrl")
                        } else {
                            // Non-Telegram links that no app can open are loaded in this WebView
                            // instead of being dropped.
                            webView.loadUrl(processedUrl)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Error opening external link", e)
                    // Any failure, whatever the link, ends at the fixed channel page; a second
                    // failure there is only logged.
                    try {
                        val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"))
                        startActivity(fallbackIntent)
                    } catch (e2: Exception) {
                        Log.e(TAG, "❌ Even fallback failed", e2)
                    }
                }
            }
        }

        @JavascriptInterface
        fun disablePullToRefresh() {
            Log.d(TAG, "🔒 WebAppInterface: Disabling pull-to-refresh")
            runOnUiThread {
                // A disabled layout ignores pull gestures, so the page can scroll up inside modals
                // and scroll areas without starting a reload.
                swipeRefreshLayout.isEnabled = false
                Log.d(TAG, "✅ Pull-to-refresh disabled")
            }
        }

        @JavascriptInterface
        fun enablePullToRefresh() {
            Log.d(TAG, "🔓 WebAppInterface: Enabling pull-to-refresh")
            runOnUiThread {
                swipeRefreshLayout.isEnabled = true
                Log.d(TAG, "✅ Pull-to-refresh enabled")
            }
        }
    }

    private fun checkStoragePermissions(): Boolean {
        // From API 33 (TIRAMISU) image reads need READ_MEDIA_IMAGES. Below that the read and write
        // storage permissions are both needed. requestStoragePermissions builds the same list, so
        // the two must be changed together.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(android.Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        // True only if every permission in the list is granted; one missing permission sends the
        // chooser through the permission request.
        return permissions.all { permission ->
            ContextCompat.checkSelfPermission(this, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestStoragePermissions() {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(android.Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        // The answer comes back asynchronously in the callback set up by
        // initializePermissionLauncher.
        permissionLauncher.launch(permissions)
    }

    private fun retryFileChooser() {
        Log.d(TAG, "🔄 Retrying file chooser after permission grant")
        // Launches whatever was saved last; both chooser paths set pendingChooserIntent before
        // asking for permission.
        fileChooserLauncher.launch(pendingChooserIntent)
    }

    private fun isNetworkAvailable(): Boolean {
        // Reports false when there is no active network or no capabilities for it; otherwise it
        // reports whether the network claims internet access, which is not the same as a tested
        // connection.
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: run {
            Log.w(TAG, "📶 No active network")
            return false
        }
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: run {
            Log.w(TAG, "📶 No network capabilities")
            return false
        }
        val isAvailable = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        Log.d(TAG, "📶 Network available: $isAvailable")
        return isAvailable
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "🔍 MainActivity resumed")
        // Undoes a disablePullToRefresh left in place when no touchend or modal hide came before
        // the activity left the foreground.
        swipeRefreshLayout.isEnabled = true
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "⏸️ MainActivity paused")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "💀 MainActivity destroyed")
    }
}
