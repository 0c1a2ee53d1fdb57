/*
 * Checks kiosk behaviour under Robolectric shadows that fake device ownership, battery broadcasts
 * and network capabilities. One test activates lock task from settings only as device owner, reads
 * the status bar, restores lock task on resume and exits with the password. Another sends a page's
 * reboot request through the WebView bridge and expects a failure dialog only when another
 * component owns the device. The last checks the battery and network readers directly.
 */
package eu.dorretix.imgroupkiosklauncher

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.dorretix.imgroupkiosklauncher.KioskTestSupport.context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(AndroidJUnit4::class)
class KioskModeTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * These getters fetch the system service on each use.
     */
    private val activityManager get() = context.getSystemService(ActivityManager::class.java)
    private val connectivityManager get() = context.getSystemService(ConnectivityManager::class.java)

    private fun text(id: Int) = context.getString(id)

    /**
     * Waits up to 10 seconds for at least one node that matches.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitFor(id: Int) = waitFor(hasText(text(id)))

    private fun setDeviceOwner(component: ComponentName) =
        shadowOf(context.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(component)

    /**
     * Blocks on the first value of the stored settings.
     */
    private fun lockTaskEnabled() = runBlocking { SettingsRepository(context).settings.first().lockTaskEnabled }

    /**
     * With a scale of 100, the level is the expected percent.
     */
    private fun battery(level: Int, status: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, status)

    /**
     * Each call replaces the active network's capabilities with internet plus the given
     * transports.
     */
    private fun setTransports(vararg transports: Int) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    }

    @Test
    fun kioskModeLocksTheTaskShowsTheStatusBarAndExitsWithThePassword() {
        // Seeds a salt and hash so the exit dialog accepts "secret".
        val salt = PasswordManager.createSalt()
        KioskTestSupport.seedSettings {
            setSettingsPasswordSalt(salt)
            setSettingsPasswordHash(PasswordManager.createPasswordHash("secret", salt))
        }
        // Without a device owner, the activate button shows as disabled.
        KioskTestSupport.launch().use {
            waitFor(R.string.settings_title)
            rule.onNodeWithText(text(R.string.settings_kiosk_device_owner_missing_button)).performScrollTo().assertIsNotEnabled()
        }

        setDeviceOwner(ComponentName(context, KioskDeviceAdminReceiver::class.java))
        // Sticky, so the app reads 57% and charging as soon as it registers for battery changes.
        @Suppress("DEPRECATION")
        context.sendStickyBroadcast(battery(57, BatteryManager.BATTERY_STATUS_CHARGING))
        setTransports(NetworkCapabilities.TRANSPORT_WIFI)
        KioskTestSupport.launch().use { scenario ->
            waitFor(R.string.settings_title)
            rule.onNodeWithText(text(R.string.settings_kiosk_activate_button)).performScrollTo().performClick()
            rule.waitUntil(10_000) { lockTaskEnabled() }
            assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)
            // Lock task has been permitted for this package.
            assertTrue(context.getSystemService(DevicePolicyManager::class.java).isLockTaskPermitted(context.packageName))

            waitFor(hasText("57%"))
            waitFor(hasContentDescription(text(R.string.kiosk_status_battery_charging)))
            waitFor(hasContentDescription(text(R.string.kiosk_status_wifi_connected)))
            // Matches any text that starts with HH:mm:ss.
            waitFor(SemanticsMatcher("a clock") { node ->
                node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("\\d\\d:\\d\\d:\\d\\d.*").matches(it.text) }
            })
            // A plain broadcast, so this tests live updates of the bar.
            context.sendBroadcast(battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING))
            waitFor(hasText("20%"))
            waitFor(hasContentDescription(text(R.string.kiosk_status_battery_not_charging)))

            // Leaving lock task behind the app's back: the next resume puts it back.
            shadowOf(activityManager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE)
            // Moving to STARTED and back to RESUMED runs the resume path again.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            rule.waitUntil(10_000) { activityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED }

            rule.onNodeWithText(text(R.string.settings_kiosk_exit_button)).performScrollTo().performClick()
            waitFor(R.string.settings_password_dialog_password_label)
            rule.onNodeWithText(text(R.string.settings_password_dialog_password_label)).performTextInput("secret")
            rule.onNodeWithText(text(R.string.settings_kiosk_exit_dialog_confirm)).performClick()
            // Exit is done only once the stored flag clears and the task is unlocked.
            rule.waitUntil(10_000) { !lockTaskEnabled() }
            assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.lockTaskModeState)
        }
    }

    @Test
    fun pageRebootRequestRebootsOnlyAsDeviceOwner() {
        val server = KioskWebTestSupport.serve()
        try {
            KioskTestSupport.seedSettings { setStartUrl("http://127.0.0.1:${server.address.port}/") }
            setDeviceOwner(ComponentName(context, KioskDeviceAdminReceiver::class.java))
            setTransports(NetworkCapabilities.TRANSPORT_ETHERNET)
            KioskTestSupport.launch().use { scenario ->
                var webView: WebView? = null
                // Polls until the WebView exists and has loaded a URL.
                rule.waitUntil(10_000) {
                    webView = KioskWebTestSupport.webViewOf(scenario)
                    webView?.url != null
                }
                val bridge = KioskWebTestSupport.bridge(webView!!)
                val failed = hasText(text(R.string.reboot_failed))
                // The first pass runs as device owner and expects no failure text. The second
                // hands ownership to another component and expects it.
                for (owner in listOf(true, false)) {
                    if (!owner) setDeviceOwner(ComponentName("other.device.owner", "Admin"))
                    bridge.rebootDevice()
                    waitFor(R.string.reboot_dialog_title)
                    rule.onNodeWithText(text(R.string.reboot_confirm_button)).performClick()
                    rule.waitForIdle()
                    assertEquals(owner, rule.onAllNodes(failed).fetchSemanticsNodes().isEmpty())
                }
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun batteryAndNetworkReadingsFollowTheirSources() {
        val intent = Intent(Intent.ACTION_BATTERY_CHANGED)
        // With no extras, the reading is 0 percent and not charging.
        assertEquals(0, batteryPercentFromIntent(intent))
        assertFalse(batteryChargingFromIntent(intent))
        intent.putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 200)
        // 57 of 200 gives 28; the fraction is dropped.
        assertEquals(28, batteryPercentFromIntent(intent))
        // A zero scale gives 0 rather than dividing by zero; 57 of 50 is capped at 100.
        assertEquals(0, batteryPercentFromIntent(intent.putExtra(BatteryManager.EXTRA_SCALE, 0)))
        assertEquals(100, batteryPercentFromIntent(intent.putExtra(BatteryManager.EXTRA_SCALE, 50)))
        // Full counts as charging, and not-charging does not.
        val charging = mapOf(
            BatteryManager.BATTERY_STATUS_CHARGING to true,
            BatteryManager.BATTERY_STATUS_FULL to true,
            BatteryManager.BATTERY_STATUS_DISCHARGING to false,
            BatteryManager.BATTERY_STATUS_NOT_CHARGING to false
        )
        charging.forEach { (status, expected) ->
            assertEquals(expected, batteryChargingFromIntent(intent.putExtra(BatteryManager.EXTRA_STATUS, status)))
        }

        setTransports(NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals(KioskNetworkType.WIFI, readNetworkType(context))
        // With both Wi-Fi and Ethernet, Ethernet wins. Cellular alone reads as no network.
        setTransports(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET)
        assertEquals(KioskNetworkType.ETHERNET, readNetworkType(context))
        setTransports(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertEquals(KioskNetworkType.NONE, readNetworkType(context))
        // With the default network marked inactive, the reading is NONE.
        shadowOf(connectivityManager).setDefaultNetworkActive(false)
        assertEquals(KioskNetworkType.NONE, readNetworkType(context))
    }
}
