/*
 * Describes one scanned network, one entry per SSID, as listed by getNetworks.
 */
package eu.dorretix.imgroupkiosklauncher

/**
 * getNetworks fills signalLevel with 0 to SIGNAL_LEVELS, and sets connected when the SSID matches
 * the current one.
 */
data class WifiNetworkInfo(
    val ssid: String,
    val signalLevel: Int,
    val security: WifiSecurity,
    val connected: Boolean,
)
