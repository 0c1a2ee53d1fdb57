/*
 * Tests the start-URL reachability checks. The periodic check and the network callback swap
 * MainActivity between the web view and the offline screens as a local server stops and restarts
 * on the same port. UrlHealthChecker is also tested directly on status codes and on a URL without
 * a scheme. Because the compose rule uses a standard test dispatcher, within advances the main
 * clock frame by frame. It also idles the Robolectric looper and sleeps, so each check's
 * background work has real time to finish.
 */
package eu.dorretix.imgroupkiosklauncher

import android.net.ConnectivityManager
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ReachabilityTest {
    @get:Rule
    val rule = KioskTestSupport.composeRule()

    private var server = KioskWebTestSupport.serve()
    private val port = server.address.port
    private val url = "http://127.0.0.1:$port/"
    private val connectivityManager = KioskTestSupport.context.getSystemService(ConnectivityManager::class.java)

    @After
    fun stopServer() = server.stop(0)

    private fun launch(intervalSeconds: Int): ActivityScenario<MainActivity> {
        KioskTestSupport.onlineNetwork()
        KioskTestSupport.seedSettings {
            setStartUrl(url)
            setNetworkCheckIntervalSeconds(intervalSeconds)
        }
        return KioskTestSupport.launch()
    }

    /** Steps the compose clock frame by frame, giving each check real time, for at most [millis]; true once [condition] holds. */
    private fun within(millis: Long, condition: () -> Boolean): Boolean {
        // With auto-advance off, the clock moves only through the frames stepped below. The
        // finally block restores it so later waits in the test behave as usual.
        rule.mainClock.autoAdvance = false
        try {
            // 1 100 ms gives 68 steps. Each step advances one 16 ms frame, idles the main looper
            // for 16 ms and sleeps 10 ms of real time. The condition is checked once more after
            // the last step.
            repeat((millis / 16).toInt()) {
                if (condition()) return true
                rule.mainClock.advanceTimeByFrame()
                KioskTestSupport.idleFor(16)
                Thread.sleep(10)
            }
            return condition()
        } finally {
            rule.mainClock.autoAdvance = true
        }
    }

    @Test
    fun periodicCheckSwitchesBetweenWebViewAndOfflineScreen() = with(KioskWebTestSupport) {
        launch(intervalSeconds = 1).use { scenario ->
            val first = rule.waitForLoad(scenario, url)
            server.stop(0)
            // With a 1 s interval, the periodic check should find the stopped server within 1.1 s.
            assertTrue(within(1_100) { rule.shows(R.string.offline_url_unreachable_message) })

            server = KioskWebTestSupport.serve(port = port)
            assertTrue(within(1_100) { webViewOf(scenario)?.let { shadowOf(it).lastLoadedUrl } == url })
            // Coming back online is expected to create a new WebView rather than reuse the old
            // one.
            assertNotSame(first, webViewOf(scenario))

            // With no active default network, the no-network message is shown, which differs from
            // the unreachable-URL message.
            shadowOf(connectivityManager).setDefaultNetworkActive(false)
            assertTrue(within(1_100) { rule.shows(R.string.offline_no_network_message) })

            // The offline screen's button opens Wi-Fi; 10 Back presses there open settings.
            rule.click(R.string.offline_wifi_settings_button)
            rule.waitForText(R.string.wifi_settings_title)
            repeat(10) { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
            rule.waitForText(R.string.settings_title)
        }
    }

    @Test
    fun networkChangeChecksAtOnce() = with(KioskWebTestSupport) {
        // The periodic check waits an hour, so only the network callback can bring each change.
        launch(intervalSeconds = 3600).use { scenario ->
            rule.waitForLoad(scenario, url)
            // Calls onAvailable on every callback the app registered, as a network change on the
            // device would.
            fun networkChanged() = shadowOf(connectivityManager).networkCallbacks.forEach {
                it.onAvailable(connectivityManager.activeNetwork!!)
            }
            server.stop(0)
            networkChanged()
            // 500 ms is far below the hour-long interval, so only the callback can have caused
            // this change.
            assertTrue(within(500) { rule.shows(R.string.offline_url_unreachable_message) })
            server = KioskWebTestSupport.serve(port = port)
            networkChanged()
            assertTrue(within(500) { webViewOf(scenario) != null })
        }
    }

    @Test
    fun startUrlIsReachableWhenItAnswersBelow500() {
        val checker = UrlHealthChecker()
        // A status below 500, 404 and 499 included, counts as reachable; 500 and 503 do not.
        for ((status, reachable) in listOf(200 to true, 404 to true, 499 to true, 500 to false, 503 to false)) {
            val answering = KioskWebTestSupport.serve(status)
            try {
                assertEquals("HTTP $status", reachable, runBlocking { checker.isReachable("http://127.0.0.1:${answering.address.port}/") })
            } finally {
                answering.stop(0)
            }
        }
        server.stop(0)
        // The stopped server refuses the connection, which counts as unreachable.
        assertTrue(!runBlocking { checker.isReachable(url) })

        // Without a scheme https:// is added: the check opens with a TLS handshake (first byte 0x16).
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { socket ->
            var firstByte = -1
            val acceptor = thread { socket.accept().use { firstByte = it.getInputStream().read() } }
            assertTrue(!runBlocking { checker.isReachable("127.0.0.1:${socket.localPort}/") })
            acceptor.join()
            assertEquals(0x16, firstByte)
        }
    }
}
