/*
 * Compose disposal handle that unregisters an update status receiver from its context.
 */
package eu.dorretix.imgroupkiosklauncher

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class ReceiverDisposableEffect(
    private val context: Context,
    private val receiver: UpdateStatusReceiver
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception, such as for a receiver that is not registered, is swallowed so disposal
        // cannot crash.
        try {
            context.unregisterReceiver(receiver)
        } catch (_: Exception) {
        }
    }
}
