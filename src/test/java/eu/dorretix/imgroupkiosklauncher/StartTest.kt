package eu.dorretix.imgroupkiosklauncher

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Shared by the start, web view and reachability tests: a local page server and screen helpers. */
internal object KioskWebTestSupport {
    /** Serves [status] for every path on 127.0.0.1, at [port] or a free one. */
    fun serve(status: Int = 200, port: Int = 0): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            val body = "<html>kiosk</html>".toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    fun HttpServer.url() = "http://127.0.0.1:${address.port}/"

    fun text(resId: Int, vararg args: Any): String = KioskTestSupport.context.getString(resId, *args)

    fun ComposeTestRule.shows(resId: Int, vararg args: Any) =
        onAllNodes(hasText(text(resId, *args))).fetchSemanticsNodes().isNotEmpty()

    fun ComposeTestRule.waitForText(resId: Int, vararg args: Any) = waitUntil(10_000) { shows(resId, *args) }

    /** Clicks through the node's click action, so a button scrolled out of view is reached too. */
    fun ComposeTestRule.click(resId: Int) {
        waitForText(resId)
        onNode(hasText(text(resId)) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    fun webViewOf(scenario: ActivityScenario<MainActivity>): WebView? {
        var found: WebView? = null
        scenario.onActivity { activity -> found = KioskTestSupport.findViews(activity.window.decorView).filterIsInstance<WebView>().firstOrNull() }
        return found
    }

    /** Waits until a web view on screen has last loaded [url] and returns it. */
    fun ComposeTestRule.waitForLoad(scenario: ActivityScenario<MainActivity>, url: String): WebView {
        waitUntil(10_000) { webViewOf(scenario)?.let { shadowOf(it).lastLoadedUrl } == url }
        return webViewOf(scenario)!!
    }

    fun home(scenario: ActivityScenario<MainActivity>) = scenario.onActivity {
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(it, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
    }

    /** The page's JavaScript bridge object, called directly: the host's web view runs no script. */
    fun bridge(webView: WebView) = shadowOf(webView).getJavascriptInterface(WebAppBridge.JAVASCRIPT_OBJECT_NAME) as WebAppBridge
}

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = KioskTestSupport.composeRule()

    @Test
    fun startGoesFromLaunchToTheRightFirstScreen() = with(KioskWebTestSupport) {
        val context = KioskTestSupport.context
        val packageManager = shadowOf(context.packageManager)
        // Another home app wins, so this one is not the default launcher.
        val otherHome = ComponentName("other.home", "other.home.Home")
        packageManager.addActivityIfNotPresent(otherHome)
        packageManager.addIntentFilterForActivity(otherHome, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
            priority = 100
        })
        KioskTestSupport.onlineNetwork()
        val server = serve()
        try {
            val url = server.url()
            KioskTestSupport.seedSettings { setStartUrl(url) }

            // No home-app settings screen on the host: "Yes" shows the open error and start goes on.
            KioskTestSupport.launch().use { scenario ->
                rule.click(R.string.launcher_prompt_yes)
                rule.waitForText(R.string.launcher_settings_open_error)
                rule.waitForLoad(scenario, url)
            }

            // With one, "Yes" opens it; its result lets start go on.
            val settingsApp = ComponentName("other.settings", "other.settings.Home")
            packageManager.addActivityIfNotPresent(settingsApp)
            packageManager.addIntentFilterForActivity(settingsApp, IntentFilter(Settings.ACTION_HOME_SETTINGS).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
            })
            KioskTestSupport.launch().use { scenario ->
                rule.click(R.string.launcher_prompt_yes)
                scenario.onActivity { activity ->
                    val started = shadowOf(activity).nextStartedActivityForResult
                    assertEquals(Settings.ACTION_HOME_SETTINGS, started.intent.action)
                    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
                }
                rule.waitForLoad(scenario, url)
            }

            // "No" is saved: the next launch goes straight on; with the server stopped, to the offline screen.
            KioskTestSupport.launch().use { scenario ->
                rule.click(R.string.launcher_prompt_no)
                rule.waitForLoad(scenario, url)
                rule.waitUntil { runBlocking { SettingsRepository(context).settings.first().launcherPromptDeclined } }
            }
            server.stop(0)
            KioskTestSupport.launch().use { scenario ->
                rule.waitForText(R.string.offline_url_unreachable_message)
                rule.click(R.string.offline_wifi_settings_button)
                rule.waitForText(R.string.wifi_settings_title)
                // A HOME intent to the running activity closes the screens and loads the start URL.
                home(scenario)
                rule.waitForLoad(scenario, url)
                assertTrue(!rule.shows(R.string.wifi_settings_title))
                // Saving a setting later does not repeat that Home request: settings stay open.
                bridge(webViewOf(scenario)!!).openSettings()
                rule.click(R.string.settings_no_cache_label)
                rule.click(R.string.settings_save_button)
                rule.waitUntil { runBlocking { SettingsRepository(context).settings.first().webViewNoCacheEnabled } }
                rule.mainClock.advanceTimeBy(1_000)
                assertTrue(rule.shows(R.string.settings_title))
            }

            // No start URL saved: the settings screen.
            KioskTestSupport.seedSettings { setLauncherPromptDeclined(true) }
            KioskTestSupport.launch().use { rule.waitForText(R.string.settings_title) }
        } finally {
            server.stop(0)
        }
    }
}
