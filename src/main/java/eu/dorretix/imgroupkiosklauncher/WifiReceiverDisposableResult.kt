/*
 * Unregisters a broadcast receiver through the Wi-Fi network manager when a Compose
 * DisposableEffect leaves composition or restarts.
 */
package eu.dorretix.imgroupkiosklauncher

import android.content.BroadcastReceiver
import androidx.compose.runtime.DisposableEffectResult

class WifiReceiverDisposableResult(
    private val wifiNetworkManager: WifiNetworkManager,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        wifiNetworkManager.unregisterChangeReceiver(receiver)
    }
}
