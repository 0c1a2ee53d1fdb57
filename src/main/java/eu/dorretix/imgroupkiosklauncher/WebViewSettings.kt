package eu.dorretix.imgroupkiosklauncher

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * Settings a kiosk page needs: scripts, DOM storage, media that plays without a tap, popups
 * (handled by KioskWebView's onCreateWindow) and cookies. noCache loads every page from the
 * network.
 */
fun WebView.applyChromeLikeSettings(noCache: Boolean = false) {
    settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        mediaPlaybackRequiresUserGesture = false
        javaScriptCanOpenWindowsAutomatically = true
        setSupportMultipleWindows(true)
        cacheMode = if (noCache) WebSettings.LOAD_NO_CACHE else WebSettings.LOAD_DEFAULT
    }
    CookieManager.getInstance().apply {
        setAcceptCookie(true)
        setAcceptThirdPartyCookies(this@applyChromeLikeSettings, true)
    }
}

/**
 * Same scheme, host and port; a missing port counts as the scheme's default, so
 * https://a.example and https://a.example:443 are one origin.
 */
fun Uri.isSameWebOrigin(other: Uri): Boolean =
    scheme.equals(other.scheme, ignoreCase = true) &&
        host.equals(other.host, ignoreCase = true) &&
        effectivePort() == other.effectivePort()

private fun Uri.effectivePort(): Int = when {
    port != -1 -> port
    scheme.equals("https", ignoreCase = true) -> 443
    scheme.equals("http", ignoreCase = true) -> 80
    else -> -1
}
