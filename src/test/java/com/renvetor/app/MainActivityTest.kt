/*
 * Checks how MainActivity wires its WebView under Robolectric. The tests cover the first load, the
 * page-client callbacks, link routing, JavaScript dialogs, handing over the push token, the
 * "AndroidApp" JavaScript bridge, pull to refresh and back navigation. Each test works on the
 * activity that launchApp starts in the field initializers, and it reads what the app did through
 * shadows: the last loaded URL, the next started activity and toasts. ScriptLog replaces the
 * WebView shadow so that every evaluated script and the debugging flag can be seen. Link tests
 * call route, and installAppFor adds a viewer for a scheme so that the same URL takes the app
 * branch instead of the web branch.
 */
package com.renvetor.app

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class])
class MainActivityTest {
    private val controller = launchApp()
    private val activity = controller.get() as MainActivity
    private val webView: WebView = activity.findViewById(R.id.webView)
    private val page = shadowOf(webView)
    private val swipe: SwipeRefreshLayout = activity.findViewById(R.id.swipeRefreshLayout)
    /**
     * The bridge is looked up under the name that page scripts call, so a null here means it was
     * registered under some other name.
     */
    private val bridge = page.getJavascriptInterface("AndroidApp") as MainActivity.WebAppInterface

    /**
     * Returns the client's verdict: true means the app dealt with the URL instead of letting the
     * WebView load it.
     */
    private fun route(url: String) = page.webViewClient.shouldOverrideUrlLoading(webView, request(url))

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Consumes the next started activity and gives its data URI as a string, or null if nothing
     * was started; each call takes one entry.
     */
    private fun started() = shadowOf(activity).nextStartedActivity?.data?.toString()

    /**
     * Registers a made-up package whose VIEW filter, with the DEFAULT and BROWSABLE categories,
     * matches the scheme, so that resolving an intent for that scheme finds a handler.
     */
    private fun installAppFor(scheme: String) {
        val component = ComponentName("org.example.$scheme", "Viewer")
        shadowOf(activity.packageManager).addActivityIfNotPresent(component)
        shadowOf(activity.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme(scheme)
        })
    }

    @Test
    fun startLoadsTheSiteWithJavaScriptAndTheBridge() {
        assertEquals("https://main.app.example/", page.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertNotNull(bridge)
        // The app never enabled WebView debugging, as recorded by ScriptLog's companion.
        assertFalse(ScriptLog.debugging)
    }

    @Test
    fun startWithoutNetworkLoadsNothing() {
        // Clears the toasts from the field launch, so the check below sees only those from the
        // offline start.
        ShadowToast.reset()
        // A second activity, started with no active network.
        val offline = launchApp(online = false).get()
        assertNull(shadowOf(offline.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue(ShadowToast.showedToast("No Internet Connection"))
    }

    @Test
    fun pageFeedbackShowsProgressAndStopsTheSpinner() {
        val progress: ProgressBar = activity.findViewById(R.id.progressBar)
        page.webViewClient.onPageStarted(webView, "https://main.app.example/", null)
        assertEquals(View.VISIBLE, progress.visibility)
        swipe.isRefreshing = true
        page.webViewClient.onPageFinished(webView, "https://main.app.example/")
        assertEquals(View.GONE, progress.visibility)
        assertFalse(swipe.isRefreshing)

        swipe.isRefreshing = true
        page.webViewClient.onReceivedError(webView, request("https://main.app.example/"), null)
        assertFalse(swipe.isRefreshing)
        swipe.isRefreshing = true
        page.webViewClient.onReceivedHttpError(webView, request("https://main.app.example/"), null)
        assertFalse(swipe.isRefreshing)
        swipe.isRefreshing = true
        val handler = SslErrorHandler()
        // Besides stopping the spinner, an SSL error cancels the handler instead of proceeding.
        page.webViewClient.onReceivedSslError(webView, handler, null)
        assertFalse(swipe.isRefreshing)
        assertTrue(shadowOf(handler).wasCancelCalled())
    }

    @Test
    fun eachPageGetsTheScrollAreaScript() {
        page.webViewClient.onPageFinished(webView, "https://main.app.example/")
        val script = page.lastEvaluatedJavascript
        // The injected script calls both bridge methods, so that scrolling inner areas can turn
        // the swipe gesture off and on.
        assertTrue(script.contains("AndroidApp.disablePullToRefresh()") && script.contains("AndroidApp.enablePullToRefresh()"))
    }

    @Test
    fun telegramLinksOpenTheAppOrTheWeb() {
        assertTrue(route("tg:resolve?domain=renvetor"))
        assertEquals("https://t.me/renvetor", started())
        installAppFor("tg")
        route("tg:resolve?domain=renvetor")
        assertEquals("tg://resolve?domain=renvetor", started())
        route("https://t.me/renvetor?start=1")
        assertEquals("tg://resolve?domain=renvetor", started())
    }

    @Test
    fun youTubeLinksOpenTheAppOrTheWeb() {
        // Without the YouTube app a watch URL opens unchanged; with it installed the URL becomes
        // vnd.youtube:<id> with the t parameter dropped; a channel URL stays on the web.
        route("https://www.youtube.com/watch?v=abc123&t=5")
        assertEquals("https://www.youtube.com/watch?v=abc123&t=5", started())
        installAppFor("vnd.youtube")
        route("https://www.youtube.com/watch?v=abc123&t=5")
        assertEquals("vnd.youtube:abc123", started())
        route("https://www.youtube.com/@renvetor")
        assertEquals("https://www.youtube.com/@renvetor", started())
    }

    @Test
    fun youTubeDeepLinkWithoutTheAppLoadsTheWebPage() {
        // A YouTube deep link with no app to take it is turned into a watch URL and loaded in the
        // WebView.
        route("vnd.youtube://abc123")
        assertEquals("https://www.youtube.com/watch?v=abc123", page.lastLoadedUrl)
    }

    @Test
    fun otherLinksOpenTheirAppLoadOrAreBlocked() {
        // Falls through several cases: a scheme with no handler shows a toast, tel with a handler
        // is started, plain http loads in the WebView, and ftp is taken over with a toast and
        // starts nothing.
        route("mailto:team@main.app.example")
        assertTrue(ShadowToast.showedToast("No app available to handle this link"))
        installAppFor("tel")
        route("tel:123")
        assertEquals("tel:123", started())
        route("http://main.app.example/news")
        assertEquals("http://main.app.example/news", page.lastLoadedUrl)
        assertTrue(route("ftp://main.app.example/file"))
        assertTrue(ShadowToast.showedToast("This link type is not supported"))
        assertNull(started())
    }

    @Test
    fun alertAndConfirmAnswerThePage() {
        val answers = mutableListOf<Boolean>()
        val chrome = page.webChromeClient
        // Each JsResult reports its outcome to the lambda, so answers collects one flag per closed
        // dialog; idling the main looper lets posted dialog work run before the check.
        chrome.onJsAlert(webView, null, "Saved", JsResult { answers += it.result })
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Alert", shadowOf(alert).title)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        chrome.onJsConfirm(webView, null, "Delete?", JsResult { answers += it.result })
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Confirm", shadowOf(confirm).title)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(true, true), answers)

        val cancelled = JsResult {}
        // Pressing the negative button must cancel the result instead of confirming it.
        chrome.onJsConfirm(webView, null, "Delete?", cancelled)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(cancelled).wasCancelled())
        // False from onJsPrompt leaves the prompt to the WebView's own handling.
        assertFalse(chrome.onJsPrompt(webView, null, "Name?", "", JsPromptResult {}))
    }

    @Test
    fun pushTokenIsHandedToThePageAfterEachPage() {
        // A token that firebase-messaging got earlier and keeps on the device, fresh for this app version
        val app = RuntimeEnvironment.getApplication()
        // Seeds firebase-messaging's on-device store with a stored token, so the relaunch below
        // gets it without any network.
        File(app.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        val token = JSONObject(mapOf("token" to "device-token", "appVersion" to "1", "timestamp" to System.currentTimeMillis()))
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|100000000001|*", token.toString()).commit()
        val view = launchApp().get().findViewById<WebView>(R.id.webView)
        // The ScriptLog of this second WebView, not of the field's one.
        val scripts = Shadow.extract<ScriptLog>(view).scripts
        waitFor { scripts.isNotEmpty() }
        // Exactly one script after the start, carrying the token; a finished page then evaluates
        // it again as the second script.
        assertTrue(scripts.single().contains("window.setFCMToken('device-token')"))
        shadowOf(view).webViewClient.onPageFinished(view, "https://main.app.example/")
        assertTrue(scripts[1].contains("window.setFCMToken('device-token')"))
    }

    @Test
    fun pushTokenFailureShowsTheToast() {
        // The default launch has no stored token, so the token request fails; the assert turns a
        // waitFor that ran out of time into a failure.
        waitFor { ShadowToast.showedToast("Failed to get notification token") }
        assertTrue(ShadowToast.showedToast("Failed to get notification token"))
    }

    @Test
    fun bridgeOpensLinksAndTogglesPullToRefresh() {
        // openExternalLink maps tg: to the web channel and drops the post parameter; an https link
        // loads in the WebView until an https handler exists, and then it is started instead.
        bridge.openExternalLink("tg:resolve?domain=renvetor&post=2")
        assertEquals("https://t.me/renvetor", started())
        bridge.openExternalLink("https://main.app.example/pay")
        assertEquals("https://main.app.example/pay", page.lastLoadedUrl)
        installAppFor("https")
        bridge.openExternalLink("https://main.app.example/pay")
        assertEquals("https://main.app.example/pay", started())
        bridge.openTelegramApp()
        assertEquals("https://t.me/example_channel", started())
        bridge.disablePullToRefresh()
        assertFalse(swipe.isEnabled)
        bridge.enablePullToRefresh()
        assertTrue(swipe.isEnabled)
    }

    @Test
    fun pullToRefreshReloadsWithoutCacheAndTimesOut() {
        // The listener is read from SwipeRefreshLayout's private mListener field by reflection.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener
        swipe.isRefreshing = true
        listener.onRefresh()
        // One reload with the disk cache cleared; 15 seconds of main-looper time pass, then the
        // spinner stops with a timeout toast.
        assertEquals(1, page.reloadInvocations)
        assertTrue(page.didClearCacheIncludeDiskFiles())
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(15))
        assertFalse(swipe.isRefreshing)
        assertTrue(ShadowToast.showedToast("Refresh timeout"))

        // With the network gone, a second refresh does not reload (the count stays 1) and shows
        // the offline toast.
        RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)
            .let { shadowOf(it).setActiveNetworkInfo(null) }
        listener.onRefresh()
        assertEquals(1, page.reloadInvocations)
        assertTrue(ShadowToast.showedToast("No Internet Connection"))
    }

    @Test
    fun backGoesBackInHistoryOrCloses() {
        // With history, back calls goBack once; without history, it finishes the activity.
        page.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        page.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resumeEnablesPullToRefresh() {
        // Pull to refresh is turned back on after a pause and resume, even if the page disabled
        // it.
        bridge.disablePullToRefresh()
        controller.pause().resume()
        assertTrue(swipe.isEnabled)
    }
}

// Keeps every script the app evaluates in the WebView, where Robolectric keeps the last one only,
// and whether the app turns on WebView debugging.
@Implements(WebView::class)
class ScriptLog : ShadowWebView() {
    /**
     * One list per WebView shadow, holding every evaluated script in order.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling super keeps Robolectric's lastEvaluatedJavascript working for the other tests.
        super.evaluateJavascript(script, callback)
    }

    companion object {
        var debugging = false

        @JvmStatic
        @Implementation(methodName = "setWebContentsDebuggingEnabled")
        fun recordDebugging(enabled: Boolean) {
            debugging = enabled
        }
    }
}
