package eu.dorretix.imgroupkiosklauncher

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Thin wrapper around [WifiManager]: listing nearby networks, detecting the
 * one we are currently connected to, and adding+connecting to a new one.
 */
class WifiNetworkManager(context: Context) {
    private val applicationContext = context.applicationContext
    private val wifiManager =
        applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    val isWifiEnabled: Boolean get() = runCatching { wifiManager.isWifiEnabled }.getOrDefault(false)

    /**
     * Runtime permissions needed to scan for nearby networks and show their
     * names: `ACCESS_FINE_LOCATION` always (plus `NEARBY_WIFI_DEVICES` on
     * Android 13+).
     */
    fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    fun hasScanPermission(): Boolean {
        // True only when every permission in the list is granted.
        return requiredPermissions().all {
            ContextCompat.checkSelfPermission(applicationContext, it) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    fun setWifiEnabled(enabled: Boolean): Boolean =
        runCatching { wifiManager.setWifiEnabled(enabled) }.getOrDefault(false)

    /** Requests a fresh scan. Results arrive (possibly asynchronously) via [registerChangeReceiver]. */
    fun startScan(): Boolean =
        runCatching { @Suppress("DEPRECATION") wifiManager.startScan() }.getOrDefault(false)

    /**
     * Nearby networks, de-duplicated by SSID (keeping the strongest entry) and
     * ordered: connected network first, then strongest signal, then by name.
     */
    fun getNetworks(): List<WifiNetworkInfo> {
        val connectedSsid = getConnectedSsid()
        val scanResults = try {
            wifiManager.scanResults.orEmpty()
        } catch (e: SecurityException) {
            emptyList()
        }
        return scanResults
            .mapNotNull { result ->
                val ssid = scanResultSsid(result)
                // Hidden networks report an empty SSID and are dropped.
                if (ssid.isBlank()) return@mapNotNull null
                WifiNetworkInfo(
                    ssid = ssid,
                    signalLevel = signalLevel(result.level),
                    security = securityOf(result.capabilities.orEmpty()),
                    connected = ssid == connectedSsid,
                )
            }
            .groupBy { it.ssid }
            .map { (_, duplicates) -> duplicates.reduce { a, b -> if (a.signalLevel >= b.signalLevel) a else b } }
            .sortedWith(
                compareByDescending<WifiNetworkInfo> { it.connected }
                    .thenByDescending { it.signalLevel }
                    .thenBy { it.ssid.lowercase() },
            )
    }

    /**
     * SSID of the network we are currently connected to, or null when not
     * connected to a Wi-Fi network or when the SSID cannot be read.
     */
    @Suppress("DEPRECATION")
    fun getConnectedSsid(): String? {
        // Any exception, or no connection info, yields null.
        val raw = runCatching { wifiManager.connectionInfo?.ssid }.getOrNull() ?: return null
        val ssid = raw.removeSurrounding("\"")
        // "<unknown ssid>" is reported when the SSID cannot be read.
        if (ssid.isBlank() || ssid == "<unknown ssid>") return null
        return ssid
    }

    /**
     * Adds (or re-configures) a network and connects to it. Returns true if the
     * connection attempt was accepted; whether it finally succeeds is observed
     * through the change broadcasts.
     */
    @Suppress("DEPRECATION")
    fun connect(ssid: String, security: WifiSecurity, password: String): Boolean {
        if (security == WifiSecurity.UNSUPPORTED) return false
        // Any exception from the platform calls turns into false.
        return runCatching {
            // WifiConfiguration expects the SSID wrapped in double quotes, and existing entries
            // are matched in that same form.
            val quotedSsid = "\"$ssid\""
            // Drop any existing configuration for the same SSID.
            wifiManager.configuredNetworks
                ?.filter { it.SSID == quotedSsid }
                ?.forEach { wifiManager.removeNetwork(it.networkId) }

            val configuration = WifiConfiguration().apply {
                SSID = quotedSsid
                when (security) {
                    WifiSecurity.OPEN -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        setSecurityParams(WifiConfiguration.SECURITY_TYPE_OPEN)
                    } else {
                        allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    }
                    WifiSecurity.WPA_PSK -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            setSecurityParams(WifiConfiguration.SECURITY_TYPE_PSK)
                        } else {
                            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                        }
                        // A quoted preSharedKey is read as an ASCII passphrase; unquoted, it would
                        // be read as a hex key.
                        preSharedKey = "\"$password\""
                    }
                    WifiSecurity.WPA3_SAE -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            setSecurityParams(WifiConfiguration.SECURITY_TYPE_SAE)
                        } else {
                            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.SAE)
                        }
                        preSharedKey = "\"$password\""
                    }
                    WifiSecurity.UNSUPPORTED -> Unit
                }
            }

            val networkId = wifiManager.addNetwork(configuration)
            // addNetwork returns -1 when the configuration is rejected; nothing is disconnected in
            // that case.
            if (networkId == -1) return@runCatching false
            wifiManager.disconnect()
            // Passing true disables the other configured networks, so the reconnect goes to this
            // one.
            val enabled = wifiManager.enableNetwork(networkId, true)
            wifiManager.reconnect()
            enabled
        }.getOrDefault(false)
    }

    /**
     * Registers for scan/connection changes. Returns the receiver so the caller
     * can [unregisterChangeReceiver] it.
     */
    fun registerChangeReceiver(onChanged: () -> Unit): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                onChanged()
            }
        }
        val filter = IntentFilter().apply {
            addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        }
        // The receiver is tied to the application context and stays alive until
        // unregisterChangeReceiver is called.
        ContextCompat.registerReceiver(
            applicationContext,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        return receiver
    }

    fun unregisterChangeReceiver(receiver: BroadcastReceiver) {
        // Unregistering a receiver twice throws; this is ignored.
        runCatching { applicationContext.unregisterReceiver(receiver) }
    }

    @Suppress("DEPRECATION")
    private fun scanResultSsid(result: ScanResult): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13+ the WifiSsid text is quoted for UTF-8 names, so the quotes are
            // stripped to match getConnectedSsid.
            result.wifiSsid?.toString()?.removeSurrounding("\"").orEmpty()
        } else {
            result.SSID.orEmpty()
        }
    }

    @Suppress("DEPRECATION")
    private fun signalLevel(rssi: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11+ the platform level runs 0..maxSignalLevel and is rescaled to
            // 0..SIGNAL_LEVELS with integer division, e.g. level 3 of max 5 gives 3 * 4 / 5 = 2.
            // Max is floored at 1 to avoid dividing by zero.
            val max = wifiManager.maxSignalLevel.coerceAtLeast(1)
            (wifiManager.calculateSignalLevel(rssi) * SIGNAL_LEVELS / max).coerceIn(0, SIGNAL_LEVELS)
        } else {
            // This form returns 0..numLevels-1, so passing SIGNAL_LEVELS + 1 gives the same 0..4
            // range.
            WifiManager.calculateSignalLevel(rssi, SIGNAL_LEVELS + 1)
        }

    private fun securityOf(capabilities: String): WifiSecurity {
        val caps = capabilities.uppercase()
        return when {
            "EAP" in caps || "WEP" in caps -> WifiSecurity.UNSUPPORTED
            "PSK" in caps -> WifiSecurity.WPA_PSK
            "SAE" in caps -> WifiSecurity.WPA3_SAE
            else -> WifiSecurity.OPEN
        }
    }

    companion object {
        const val SIGNAL_LEVELS = 4

        /**
         * WPA passphrases are 8 to 63 ASCII characters.
         */
        const val MIN_WPA_PASSWORD_LENGTH = 8
    }
}
