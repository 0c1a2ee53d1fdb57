/*
 * Robolectric tests of MainActivity's web view. Most tests point the start URL at a local test
 * server, mark the network online and launch the activity. They then drive the page's bridge, the
 * Back dispatcher and the WebViewClient callbacks, and wait for the texts the app shows in
 * response. The network check interval is set to 3600 seconds, so only the check made at launch
 * runs during a test. Two tests call pure helpers directly: BackPressManager's counting window and
 * Uri.isSameWebOrigin.
 */
package eu.dorretix.imgroupkiosklauncher

import android.net.Uri
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class KioskWebViewTest {
    /**
     * The support rule runs composition on a StandardTestDispatcher, so effects move only as the
     * main clock is advanced.
     */
    @get:Rule
    val rule = KioskTestSupport.composeRule()

    private val server = KioskWebTestSupport.serve()
    /**
     * url() is an extension declared inside KioskWebTestSupport, so it can only be called with
     * that object as receiver.
     */
    private val url = with(KioskWebTestSupport) { server.url() }
    private val context = KioskTestSupport.context

    @After
    fun stopServer() = server.stop(0)

    /**
     * The order matters: the network and the settings must be in place before launch, because the
     * activity reads them as it starts. seedSettings first clears the store, so values from an
     * earlier test do not carry over.
     */
    private fun launchOnPage(startUrl: String = url, passwordProtected: Boolean = false): ActivityScenario<MainActivity> {
        KioskTestSupport.onlineNetwork()
        KioskTestSupport.seedSettings {
            setStartUrl(startUrl)
            setNetworkCheckIntervalSeconds(3600)
            setSettingsPasswordProtectionEnabled(passwordProtected)
        }
        return KioskTestSupport.launch()
    }

    @Test
    fun pageOfTheStartOriginReachesTheKioskThroughTheBridge() = with(KioskWebTestSupport) {
        // With protection on, a bridge call to openSettings shows the password dialog instead of
        // settings. That dialog appearing is the sign that the call from the page was accepted.
        launchOnPage(passwordProtected = true).use { scenario ->
            val webView = rule.waitForLoad(scenario, url)
            // Settings are password protected here: the password dialog comes first.
            bridge(webView).openSettings()
            rule.waitForText(R.string.settings_password_dialog_title)
            rule.click(R.string.settings_password_dialog_cancel)

            bridge(webView).rebootDevice()
            rule.waitForText(R.string.reboot_dialog_title)
            rule.click(R.string.reboot_cancel_button)

            // A page of another origin (another port) is refused.
            webView.loadUrl("http://127.0.0.1:${server.address.port + 1}/")
            // After waitForIdle, the dialog's absence shows that the call from the other origin
            // was dropped rather than still pending.
            bridge(webView).openSettings()
            rule.waitForIdle()
            assertTrue(!rule.shows(R.string.settings_password_dialog_title))

            // Loading the start URL again restores the accepted origin, so the next bridge call
            // opens the Wi-Fi settings.
            webView.loadUrl(url)
            bridge(webView).openNetworkSettings()
            rule.waitForText(R.string.wifi_settings_title)
        }
    }

    @Test
    fun backSequenceGoesBackThenLoadsTheStartPageThenOpensSettings() = with(KioskWebTestSupport) {
        // Without a scheme the check asks https://127.0.0.1 (port 443, closed) and fails, so HOME
        // (which shows the page without a check) brings the web view: it adds https://.
        val bare = "127.0.0.1/kiosk"
        launchOnPage(bare).use { scenario ->
            rule.waitForText(R.string.offline_url_unreachable_message)
            home(scenario)
            val webView = rule.waitForLoad(scenario, "https://$bare")
            // The shadow then reports history, so each counted press in the first phase is
            // expected to call goBack rather than reload.
            shadowOf(webView).setCanGoBack(true)
            fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            // A fullscreen view takes the press without counting it.
            var hidden = false
            shadowOf(webView).webChromeClient.onShowCustomView(View(context)) { hidden = true }
            back()
            assertTrue(hidden)

            // Worked count: press 1 leaves 4 presses until the start page and 9 until settings;
            // press 4 leaves 1 and 6. All four presses go back in history, so goBackInvocations
            // ends at 4.
            for (press in 1..4) {
                back()
                rule.waitForText(R.string.back_press_until_start_and_settings, 5 - press, 10 - press)
            }
            assertEquals(4, shadowOf(webView).goBackInvocations)
            // Loading another URL first means lastLoadedUrl can only equal the start URL again if
            // the fifth press reloaded it.
            webView.loadUrl("about:blank")
            back()
            rule.waitForText(R.string.back_press_start_page_loaded, 5)
            assertEquals("https://$bare", shadowOf(webView).lastLoadedUrl)
            // Presses 6 to 9 show 4, 3, 2 and 1 presses left until settings, and press 10 opens
            // settings.
            for (press in 6..9) {
                back()
                rule.waitForText(R.string.back_press_until_settings, 10 - press)
            }
            back()
            rule.waitForText(R.string.settings_title)
        }
        // The sequence window counts from its first press: a press after it starts again at 1.
        val manager = BackPressManager()
        // The window is 5 000 ms inclusive: a press at 5 000 still counts as the second, while one
        // at 5 001 starts a new count.
        manager.registerPress(0)
        assertEquals(2, manager.registerPress(5_000).pressCount)
        assertEquals(1, manager.registerPress(5_001).pressCount)
    }

    @Test
    fun loadFailuresShowTheirMessagesAndACrashedRendererIsReplaced() = with(KioskWebTestSupport) {
        launchOnPage().use { scenario ->
            val webView = rule.waitForLoad(scenario, url)
            val client = shadowOf(webView).webViewClient
            val pageUri = Uri.parse(url)
            // A main-frame GET for the page URL; the error messages checked below are the ones for
            // main-frame failures.
            val request = object : WebResourceRequest {
                override fun getUrl() = pageUri
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            client.onReceivedError(webView, request, object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
                override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
            })
            rule.waitForText(R.string.webview_main_frame_error, "net::ERR_NAME_NOT_RESOLVED")
            // An HTTP 503 for the page; the message is expected to carry both the status and the
            // URL.
            client.onReceivedHttpError(webView, request, WebResourceResponse("text/html", "utf-8", 503, "Down", null, null))
            rule.waitForText(R.string.webview_http_error, 503, url)
            var cancelled = false
            // Only cancel is overridden, so the flag records that the app cancels the load on an
            // SSL error instead of proceeding. The SslError argument is null.
            client.onReceivedSslError(webView, object : SslErrorHandler() {
                override fun cancel() {
                    cancelled = true
                }
            }, null)
            rule.waitForText(R.string.webview_ssl_error)
            assertTrue(cancelled)

            // A null detail is passed; the test expects a new WebView instance that loads the
            // start URL again.
            client.onRenderProcessGone(webView, null)
            rule.waitForText(R.string.webview_renderer_restarted)
            assertNotSame(webView, rule.waitForLoad(scenario, url))
        }
    }

    @Test
    fun sameWebOriginNeedsSchemeHostAndPortWithDefaultPortsFilledIn() {
        // Origins compare scheme, host (case-insensitively) and port, with 443 and 80 filled in
        // for https and http; path and query are ignored. A host that only starts with the same
        // name does not match.
        fun same(a: String, b: String) = Uri.parse(a).isSameWebOrigin(Uri.parse(b))
        assertTrue(same("https://kiosk.example/a", "https://KIOSK.example:443/b?c"))
        assertTrue(same("http://kiosk.example:80/", "http://kiosk.example"))
        assertTrue(!same("http://kiosk.example/", "https://kiosk.example/"))
        assertTrue(!same("https://kiosk.example/", "https://kiosk.example:8443/"))
        assertTrue(!same("https://kiosk.example/", "https://other.example/"))
        assertTrue(!same("https://kiosk.example/", "https://kiosk.example.other.example/"))
    }
}
