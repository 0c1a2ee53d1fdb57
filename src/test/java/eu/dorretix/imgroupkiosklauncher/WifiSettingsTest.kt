/*
 * Tests the kiosk's Wi-Fi settings against Robolectric's WifiManager, patched with a shadow that
 * maps RSSI to signal levels. Each test seeds scan results and, where needed, the connected SSID
 * through the shadow. It then either drives the Compose screen reached from the offline page or
 * calls WifiNetworkManager.getNetworks directly. setUp turns Wi-Fi on before every test, so both
 * paths start with the radio enabled.
 */
package eu.dorretix.imgroupkiosklauncher

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiSsid
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiManager
import org.robolectric.util.ReflectionHelpers

/** The host's signal scale, which Robolectric's WifiManager lacks: -100..-56 dBm as levels 0..4. */
@Implements(WifiManager::class)
class SignalLevelShadowWifiManager : ShadowWifiManager() {
    /**
     * Clamps to -100..-56, shifts to 0..44 and divides by 11 with integer truncation: -50 gives 4,
     * -60 gives 40/11 = 3, -80 gives 20/11 = 1, -95 gives 0.
     */
    @Implementation
    fun calculateSignalLevel(rssi: Int): Int = (rssi.coerceIn(-100, -56) + 100) / 11
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [SignalLevelShadowWifiManager::class])
class WifiSettingsTest {
    /**
     * An empty compose rule starts no activity of its own; it reads the Compose content of the
     * activity the test launches itself.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context get() = KioskTestSupport.context
    private val wifiManager get() = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * The UI test denies and later grants these together: the location permission and the
     * nearby-devices permission.
     */
    private val scanPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)

    @Before
    fun setUp() {
        // Enabled so the switch in the UI test starts on and can be turned off and back on.
        shadowOf(wifiManager).setWifiState(WifiManager.WIFI_STATE_ENABLED)
    }

    /** A scan result as the platform gives it: on Android 13+ the name is read from wifiSsid. */
    private fun scan(ssid: String, caps: String, rssi: Int): ScanResult =
        ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", caps, rssi, 2412).also {
            ReflectionHelpers.setField(it, "wifiSsid", WifiSsid.fromBytes(ssid.toByteArray()))
        }

    /**
     * Makes the named network the current connection, which the tests expect to be listed first.
     */
    private fun connectTo(ssid: String) =
        shadowOf(wifiManager).setConnectionInfo(WifiInfo.Builder().setSsid(ssid.toByteArray()).build())

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    private fun waitForText(value: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun offlineScreenOpensWifiSettingsToListSwitchConnectAndGoBack() {
        shadowOf(wifiManager).setScanResults(
            listOf(
                scan("Cafe", "[ESS]", -50),
                scan("Home", "[WPA2-PSK-CCMP][ESS]", -80),
                scan("Office", "[WPA2-EAP-CCMP][ESS]", -60),
            )
        )
        // With Home connected and the scale above, the expected order is Home (connected, level
        // 1), Cafe (level 4), Office (level 3).
        connectTo("Home")
        shadowOf(context as Application).denyPermissions(*scanPermissions)
        // The start URL points at port 1 on loopback, and the test then waits for the offline
        // screen's Wi-Fi button.
        KioskTestSupport.seedSettings { setStartUrl("http://127.0.0.1:1/") }
        val scenario = KioskTestSupport.launch()
        waitForText(text(R.string.offline_wifi_settings_button))
        rule.onNodeWithText(text(R.string.offline_wifi_settings_button)).performClick()
        rule.waitForIdle()
        // Without the permission the screen asks for it; a refusal shows the permission message.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // Answers the screen's latest permission request with a denial for every requested
            // permission.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        waitForText(text(R.string.wifi_permission_missing))
        // Granted through the shadow, so no new dialog appears; pressing scan then reads the
        // seeded results.
        shadowOf(context as Application).grantPermissions(*scanPermissions)
        rule.onNodeWithText(text(R.string.wifi_scan_button)).performClick()
        waitForText("Cafe")
        // Connected first, then by signal; each with its label.
        val tops = listOf("Home", "Cafe", "Office").map { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        // Comparing with a sorted copy checks that the rows run top to bottom in the listed order.
        assertEquals(tops.sorted(), tops)
        listOf(R.string.wifi_network_connected, R.string.wifi_security_open, R.string.wifi_security_unsupported, R.string.wifi_connected_to)
            .forEach { rule.onNodeWithText(if (it == R.string.wifi_connected_to) text(it, "Home") else text(it)).assertExists() }
        // The switch turns Wi-Fi off (list emptied) and on again.
        rule.onNode(isToggleable()).performClick()
        waitForText(text(R.string.wifi_disabled_hint))
        rule.onNodeWithText("Cafe").assertDoesNotExist()
        assertFalse(wifiManager.isWifiEnabled)
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText(text(R.string.wifi_scan_button)).performClick()
        waitForText("Cafe")
        assertTrue(wifiManager.isWifiEnabled)
        // An open network connects at once.
        rule.onNodeWithText("Cafe").performClick()
        waitForText(text(R.string.wifi_connecting_message, "Cafe"))
        // WifiConfiguration SSIDs carry literal quotes, and lastEnabledNetwork.first is the id of
        // the network enabled last.
        assertEquals("\"Cafe\"", shadowOf(wifiManager).getWifiConfiguration(shadowOf(wifiManager).lastEnabledNetwork.first).SSID)
        // An enterprise network is refused.
        rule.onNodeWithText("Office").performScrollTo().performClick()
        waitForText(text(R.string.wifi_unsupported_network))
        // A WPA network asks for a password of at least 8 characters.
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithText(text(R.string.wifi_password_label)).performTextInput("secret")
        rule.onNodeWithText(text(R.string.wifi_connect_button)).performClick()
        // "secret" has 6 characters, below the minimum of 8.
        waitForText(text(R.string.wifi_password_error))
        // Text input appends to the field, so the key becomes "secret12", exactly 8 characters, as
        // the next assertion expects.
        rule.onNodeWithText(text(R.string.wifi_password_label)).performTextInput("12")
        rule.onNodeWithText(text(R.string.wifi_connect_button)).performClick()
        waitForText(text(R.string.wifi_connecting_message, "Home"))
        val home = shadowOf(wifiManager).getWifiConfiguration(shadowOf(wifiManager).lastEnabledNetwork.first)
        assertEquals("\"Home\"" to "\"secret12\"", home.SSID to home.preSharedKey)
        // Back returns to the offline screen it was opened from.
        rule.onNodeWithText(text(R.string.wifi_back_button)).performClick()
        waitForText(text(R.string.offline_wifi_settings_button))
    }

    @Test
    fun getNetworksDropsHiddenKeepsStrongestAndOrdersConnectedSignalName() {
        shadowOf(wifiManager).setScanResults(
            listOf(
                scan("Beta", "[ESS]", -90), scan("weak", "[ESS]", -95), scan("Beta", "[ESS]", -60),
                scan("alpha", "[ESS]", -60), scan("", "[ESS]", -20), scan("Zulu", "[ESS]", -30),
            )
        )
        connectTo("weak")
        val networks = WifiNetworkManager(context).getNetworks()
        // The empty SSID is dropped, and Beta keeps its -60 result (level 3) over -90. The
        // connected weak leads despite level 0, then Zulu (-30 clamps to level 4) comes before the
        // level-3 pair. alpha precedes Beta, so ties are expected in name order ignoring case;
        // case-sensitive order would put Beta first.
        assertEquals(listOf("weak" to 0, "Zulu" to 4, "alpha" to 3, "Beta" to 3), networks.map { it.ssid to it.signalLevel })
    }

    @Test
    fun securityFollowsCapabilities() {
        // A mixed PSK and SAE transition network counts as WPA_PSK; only the SAE-only network is
        // expected to be WPA3_SAE.
        val expected = mapOf(
            "[WPA2-EAP-CCMP][ESS]" to WifiSecurity.UNSUPPORTED,
            "[WEP][ESS]" to WifiSecurity.UNSUPPORTED,
            "[WPA2-PSK-CCMP][RSN-PSK+SAE-CCMP][ESS]" to WifiSecurity.WPA_PSK,
            "[RSN-SAE-CCMP][ESS]" to WifiSecurity.WPA3_SAE,
            "[ESS]" to WifiSecurity.OPEN,
        )
        // Names n0..n4 follow the map's insertion order, so sorting by name lines the results up
        // with expected.values.
        shadowOf(wifiManager).setScanResults(expected.keys.mapIndexed { i, caps -> scan("n$i", caps, -50) })
        assertEquals(expected.values.toList(), WifiNetworkManager(context).getNetworks().sortedBy { it.ssid }.map { it.security })
    }
}
