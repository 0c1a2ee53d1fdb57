/*
 * Compose disposal handle that unregisters the captured network callback from the monitor when the
 * effect leaves composition; a null callback is skipped.
 */
package eu.dorretix.imgroupkiosklauncher

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult

internal class NetworkCallbackDisposableEffect(
    private val callback: ConnectivityManager.NetworkCallback?,
    private val networkMonitor: NetworkMonitor
) : DisposableEffectResult {
    override fun dispose() {
        callback?.let { networkMonitor.unregisterNetworkCallback(it) }
    }
}
