/*
 * Exposes three methods to page JavaScript, and each one forwards to a host callback. A call runs
 * its callback only when the currently loaded URL passes isSameWebOrigin against the configured
 * start URL. A null current URL or an unparsable address drops the call silently.
 */
package eu.dorretix.imgroupkiosklauncher

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView

class WebAppBridge(
    private val webView: WebView,
    private val configuredStartUrl: String,
    private val onOpenSettings: () -> Unit,
    private val onOpenNetworkSettings: () -> Unit,
    private val onRequestReboot: () -> Unit
) {
    @JavascriptInterface
    fun openSettings() {
        runForAllowedOrigin(onOpenSettings)
    }

    @JavascriptInterface
    fun openNetworkSettings() {
        runForAllowedOrigin(onOpenNetworkSettings)
    }

    @JavascriptInterface
    fun rebootDevice() {
        runForAllowedOrigin(onRequestReboot)
    }

    private fun runForAllowedOrigin(action: () -> Unit) {
        // The URL is read on the WebView's own thread, since JavaScript interface calls arrive on
        // a different thread.
        webView.post {
            val currentUrl = webView.url ?: return@post
            if (!isSameAllowedOrigin(currentUrl, configuredStartUrl)) {
                return@post
            }

            action()
        }
    }

    private fun isSameAllowedOrigin(currentUrl: String, configuredStartUrl: String): Boolean {
        val current = runCatching { Uri.parse(currentUrl) }.getOrNull() ?: return false
        val allowed = runCatching { Uri.parse(configuredStartUrl) }.getOrNull() ?: return false
        return current.isSameWebOrigin(allowed)
    }

    companion object {
        const val JAVASCRIPT_OBJECT_NAME = "iMGroup"
    }
}
