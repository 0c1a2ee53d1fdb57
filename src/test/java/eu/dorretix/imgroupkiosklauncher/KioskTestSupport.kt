package eu.dorretix.imgroupkiosklauncher

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Test harness: the host's part of a launch. Settings are written before the activity starts,
 * and the splash video (which Robolectric's VideoView never plays) is ended as the device would.
 */
object KioskTestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * The compose rule with a standard test dispatcher. Under the default unconfined one, an effect
     * resuming after Dispatchers.IO work (the start checks) went on running on the IO thread and
     * could start a recomposition there (CalledFromWrongThreadException, now and then). Its effects
     * then run only as the test advances the main clock, so a test on it steps the clock itself.
     */
    @OptIn(ExperimentalTestApi::class)
    fun composeRule() = createEmptyComposeRule(StandardTestDispatcher())

    /** Empties the settings store (the DataStore instance outlives a test) and writes [block]'s values. */
    fun seedSettings(block: suspend SettingsRepository.() -> Unit = {}) = runBlocking {
        context.settingsDataStore.edit { it.clear() }
        SettingsRepository(context).block()
    }

    /** Gives the host's active network the internet capability a device's network has. */
    fun onlineNetwork() {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    }

    fun launch(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        idleFor(500)
        scenario.onActivity { activity ->
            findViews(activity.window.decorView).filterIsInstance<VideoView>().forEach { videoView ->
                shadowOf(videoView).onCompletionListener?.onCompletion(null)
            }
        }
        idleFor(500)
        return scenario
    }

    /** A server on the app's fixed update and provisioning port; another test run may hold it for a while. */
    fun serverOn8765(): HttpServer {
        repeat(60) {
            runCatching { return HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0) }
            Thread.sleep(500)
        }
        error("port 8765 stayed busy")
    }

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun findViews(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { findViews(group.getChildAt(it)) } } ?: emptyList())
}
