/*
 * Hosts a full-screen kiosk WebView in Compose, loading a start URL and reporting load, HTTP, TLS,
 * renderer and navigation failures through ErrorManager. One WebView instance is remembered per
 * combination of startUrl, noCache, reloadKey and webViewGeneration; a LaunchedEffect with the
 * same keys loads the URL, and a DisposableEffect on the instance tears the old one down when any
 * key changes. Chrome-client callbacks share Compose state with the rest of the composable:
 * customView and customViewCallback drive a full-screen overlay, and pendingFileChooserCallback
 * links file-chooser requests to the activity-result launcher. A renderer crash bumps
 * webViewGeneration, which forces a fresh WebView through the same remember-and-dispose path.
 */
package eu.dorretix.imgroupkiosklauncher

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.net.http.SslError
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

private const val CONSOLE_LOG_TAG = "KioskWebConsole"

@Composable
fun KioskWebView(
    startUrl: String,
    noCache: Boolean,
    reloadKey: Int,
    onOpenSettings: () -> Unit,
    onOpenNetworkSettings: () -> Unit,
    onRequestReboot: () -> Unit,
    errorManager: ErrorManager,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Remembered without keys, so the press count survives WebView re-creation; it is reset
    // explicitly when an old WebView is disposed.
    val backPressManager = remember { BackPressManager() }
    // The bridge lambdas read these holders on each call, so a recomposition with new callbacks
    // reaches the JavaScript interface without rebuilding the WebView.
    val currentOnOpenSettings = rememberUpdatedState(onOpenSettings)
    val currentOnOpenNetworkSettings = rememberUpdatedState(onOpenNetworkSettings)
    val currentOnRequestReboot = rememberUpdatedState(onRequestReboot)
    // Only incremented by onRenderProcessGone; every increment invalidates the remembered WebView,
    // the load effect and the keyed AndroidView.
    var webViewGeneration by remember { mutableIntStateOf(0) }
    var customView by remember { mutableStateOf<View?>(null) }
    var customViewCallback by remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    var pendingFileChooserCallback by remember {
        mutableStateOf<ValueCallback<Array<Uri>>?>(null)
    }

    // The result is turned into the URI array that WebView expects and handed to whichever
    // callback onShowFileChooser stored; clearing it afterwards makes sure each callback is
    // answered once.
    val fileChooserLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val results = WebChromeClient.FileChooserParams.parseResult(
            result.resultCode,
            result.data
        )
        pendingFileChooserCallback?.onReceiveValue(results)
        pendingFileChooserCallback = null
    }

    // FLAG_DEBUGGABLE is a bit in the flags mask, so the test isolates that bit; it gates both
    // remote debugging and console logging below.
    val isDebuggableBuild = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on the lifecycle owner so that a new owner gets its own observer and the old one is
    // removed in onDispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    // Ensures persisted cookies are written to storage before
                    // the app is sent to background.
                    CookieManager.getInstance().flush()
                }

                else -> Unit
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Changing any key builds a brand-new WebView; the old instance is released by
    // DisposableEffect(webView) further down.
    val webView = remember(startUrl, noCache, reloadKey, webViewGeneration) {
        // This switch is process-wide in WebView, so it affects every WebView created by the app,
        // not only this one.
        WebView.setWebContentsDebuggingEnabled(isDebuggableBuild)

        WebView(context).apply webViewApply@{
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            setBackgroundColor(AndroidColor.BLACK)

            /*
             * Keeps the WebView renderer at important priority, also while
             * the view is not visible.
             */
            setRendererPriorityPolicy(
                WebView.RENDERER_PRIORITY_IMPORTANT,
                false
            )

            // Exposed to page JavaScript under the name iMGroup; the same name is used to remove
            // it on dispose, so both must stay in sync.
            addJavascriptInterface(
                WebAppBridge(
                    webView = this,
                    configuredStartUrl = normalizeUrl(startUrl),
                    onOpenSettings = { currentOnOpenSettings.value.invoke() },
                    onOpenNetworkSettings = { currentOnOpenNetworkSettings.value.invoke() },
                    onRequestReboot = { currentOnRequestReboot.value.invoke() }
                ),
                WebAppBridge.JAVASCRIPT_OBJECT_NAME
            )

            // noCache is passed here, whereas the popup WebView below calls
            // applyChromeLikeSettings with no argument.
            applyChromeLikeSettings(noCache)

            webChromeClient = object : WebChromeClient() {
                // Only one fullscreen view is kept at a time: a null view or a second request
                // while one is shown is refused at once by calling onCustomViewHidden, so WebView
                // is not left waiting for the overlay.
                override fun onShowCustomView(
                    view: View?,
                    callback: CustomViewCallback?
                ) {
                    if (view == null) {
                        callback?.onCustomViewHidden()
                        return
                    }

                    if (customView != null) {
                        callback?.onCustomViewHidden()
                        return
                    }

                    customView = view
                    customViewCallback = callback
                }

                // Clears the overlay state before notifying WebView, so the Compose overlay is
                // removed even if the callback is missing.
                override fun onHideCustomView() {
                    customView = null
                    customViewCallback?.onCustomViewHidden()
                    customViewCallback = null
                }

                // Returning false when the message carries no WebViewTransport lets WebView refuse
                // the window; otherwise a temporary WebView is handed back through the transport
                // and sendToTarget completes the handshake.
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {
                    val transport =
                        resultMsg?.obj as? WebView.WebViewTransport ?: return false

                    val popupWebView = WebView(context).apply popupApply@{
                        applyChromeLikeSettings()

                        // Navigations of the popup are redirected into the main WebView.
                        webViewClient = object : WebViewClient() {
                            // Both hooks forward the popup's URL, so the page opened by
                            // window.open or target=_blank ends up in the kiosk view instead of a
                            // separate window.
                            override fun shouldOverrideUrlLoading(
                                popupView: WebView,
                                request: WebResourceRequest?
                            ): Boolean {
                                val popupUrl = request?.url?.toString() ?: return false
                                openPopupUrlInMainWebView(popupUrl)
                                return true
                            }

                            override fun onPageStarted(
                                popupView: WebView,
                                url: String?,
                                favicon: Bitmap?
                            ) {
                                if (!url.isNullOrBlank()) {
                                    openPopupUrlInMainWebView(url)
                                }
                            }

                            // Destruction is posted rather than done inline so it runs after the
                            // current popup callback returns, not from inside the popup's own
                            // client method.
                            private fun openPopupUrlInMainWebView(url: String) {
                                try {
                                    this@webViewApply.loadUrl(url)
                                } catch (_: Exception) {
                                    // Ignore.
                                }

                                this@popupApply.post {
                                    try {
                                        this@popupApply.stopLoading()
                                        this@popupApply.destroy()
                                    } catch (_: Exception) {
                                        // Ignore.
                                    }
                                }
                            }
                        }
                    }

                    transport.webView = popupWebView
                    resultMsg.sendToTarget()
                    return true
                }

                // Requests from origins other than the normalized start URL, as judged by
                // isSameWebOrigin, are denied outright.
                override fun onPermissionRequest(request: PermissionRequest?) {
                    val permissionRequest = request ?: return
                    val originUri = Uri.parse(normalizeUrl(startUrl))

                    if (!permissionRequest.origin.isSameWebOrigin(originUri)) {
                        permissionRequest.deny()
                        return
                    }

                    // Camera and microphone are granted only when the app itself holds the
                    // matching Android permission; protected media is always allowed and any other
                    // resource is dropped. For a request of video plus MIDI with CAMERA granted,
                    // only video is granted.
                    val allowedResources = permissionRequest.resources.filter { resource ->
                        when (resource) {
                            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                                hasAndroidPermission(context, Manifest.permission.CAMERA)
                            }

                            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                                hasAndroidPermission(context, Manifest.permission.RECORD_AUDIO)
                            }

                            PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> {
                                true
                            }

                            else -> false
                        }
                    }

                    // WebView needs an explicit grant or deny for each request, so an empty
                    // filtered list becomes a deny rather than an empty grant.
                    if (allowedResources.isEmpty()) {
                        permissionRequest.deny()
                    } else {
                        permissionRequest.grant(allowedResources.toTypedArray())
                    }
                }

                // Returning false when there is no callback leaves WebView with its default
                // behaviour; every other path returns true and therefore must answer the callback
                // exactly once.
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    val callback = filePathCallback ?: return false
                    val intent = fileChooserParams?.createIntent()

                    if (intent == null) {
                        callback.onReceiveValue(null)
                        return true
                    }

                    // A still-pending earlier chooser is answered with null before being replaced,
                    // so it is never left without a result.
                    pendingFileChooserCallback?.onReceiveValue(null)
                    pendingFileChooserCallback = callback

                    try {
                        fileChooserLauncher.launch(intent)
                    } catch (_: Exception) {
                        // If the launcher throws, no activity result will ever arrive, so the
                        // callback is answered here and the stored reference dropped.
                        pendingFileChooserCallback = null
                        callback.onReceiveValue(null)

                        errorManager.showError(
                            context.getString(R.string.webview_file_chooser_error)
                        )
                    }

                    return true
                }

                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    val message = consoleMessage ?: return false

                    // Returning true marks the message as handled even in non-debuggable builds,
                    // where nothing is logged.
                    if (isDebuggableBuild) {
                        Log.d(
                            CONSOLE_LOG_TAG,
                            "${message.messageLevel()}: ${message.message()} " +
                                "(${message.sourceId()}:${message.lineNumber()})"
                        )
                    }

                    return true
                }
            }

            webViewClient = object : WebViewClient() {
                override fun onPageStarted(
                    view: WebView?,
                    url: String?,
                    favicon: Bitmap?
                ) {
                    // clearCache(false) drops only the in-memory cache at the start of each page
                    // load; disk cache files are kept.
                    if (noCache) {
                        view?.clearCache(false)
                    }

                    super.onPageStarted(view, url, favicon)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    // Subresource failures are ignored; only main-frame failures reach
                    // ErrorManager.
                    if (request?.isForMainFrame == true) {
                        errorManager.showError(
                            context.getString(
                                R.string.webview_main_frame_error,
                                error?.description?.toString().orEmpty()
                            )
                        )
                    }

                    super.onReceivedError(view, request, error)
                }

                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    if (request?.isForMainFrame == true) {
                        errorManager.showError(
                            context.getString(
                                R.string.webview_http_error,
                                errorResponse?.statusCode ?: 0,
                                request.url.toString()
                            )
                        )
                    }

                    super.onReceivedHttpError(view, request, errorResponse)
                }

                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    // Cancelling aborts the load for any certificate error; proceed is never
                    // called, so no page with a failing certificate is shown.
                    handler?.cancel()

                    errorManager.showError(
                        context.getString(R.string.webview_ssl_error)
                    )
                }

                override fun onRenderProcessGone(
                    view: WebView?,
                    detail: RenderProcessGoneDetail?
                ): Boolean {
                    /*
                     * This WebView instance is not used any more after the
                     * renderer process has gone. Incrementing webViewGeneration
                     * makes Compose create a new WebView instance and dispose
                     * of this one.
                     */
                    customViewCallback?.let { callback ->
                        try {
                            // Errors from the callback are swallowed because the WebView it
                            // belongs to is already unusable.
                            callback.onCustomViewHidden()
                        } catch (_: Exception) {
                            // Ignore.
                        }
                    }

                    customViewCallback = null
                    customView = null

                    errorManager.showError(
                        context.getString(R.string.webview_renderer_restarted)
                    )

                    webViewGeneration += 1

                    // Returning true tells WebView the crash was handled, so the app process is
                    // not terminated along with the renderer.
                    return true
                }
            }
        }
    }

    // Runs after the WebView for the same keys is remembered, so webView here is always the
    // instance the keys describe.
    LaunchedEffect(startUrl, noCache, webViewGeneration, reloadKey) {
        val normalizedUrl = normalizeUrl(startUrl)

        try {
            webView.loadUrl(normalizedUrl)
        } catch (_: Exception) {
            errorManager.showError(context.getString(R.string.webview_load_error))
        }
    }

    BackHandler {
        // An open fullscreen overlay takes precedence: it is closed and the press is not counted
        // by backPressManager.
        if (customView != null) {
            customView = null
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
            return@BackHandler
        }

        // elapsedRealtime is used because it is monotonic and unaffected by wall-clock changes,
        // keeping time windows between presses consistent.
        val nowMs = SystemClock.elapsedRealtime()
        val result = backPressManager.registerPress(nowMs)

        when (result.action) {
            BackPressManager.Action.GO_BACK -> {
                try {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    }
                } catch (_: Exception) {
                    errorManager.showError(
                        context.getString(R.string.webview_navigation_error)
                    )
                }

                // The counts left are derived from thresholds of 5 and 10 presses; for pressCount
                // 3 the message reports 2 presses until the start page and 7 until settings, and
                // for pressCount 6 only 4 until settings.
                val warningMessage = if (result.pressCount < 5) {
                    context.getString(
                        R.string.back_press_until_start_and_settings,
                        5 - result.pressCount,
                        10 - result.pressCount
                    )
                } else {
                    context.getString(
                        R.string.back_press_until_settings,
                        10 - result.pressCount
                    )
                }

                errorManager.showError(warningMessage)
            }

            BackPressManager.Action.LOAD_START_PAGE -> {
                val normalizedUrl = normalizeUrl(startUrl)

                try {
                    webView.loadUrl(normalizedUrl)
                } catch (_: Exception) {
                    errorManager.showError(
                        context.getString(R.string.webview_load_error)
                    )
                }

                // After the start page is loaded the remaining count toward settings is still
                // shown; at pressCount 5 that is 5.
                errorManager.showError(
                    context.getString(
                        R.string.back_press_start_page_loaded,
                        10 - result.pressCount
                    )
                )
            }

            BackPressManager.Action.OPEN_SETTINGS -> {
                errorManager.showError(
                    context.getString(R.string.back_press_open_settings)
                )

                onOpenSettings()
            }
        }
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The key block makes Compose create a new AndroidView whenever the WebView is rebuilt,
        // because AndroidView only calls its factory once per composition slot.
        key(webViewGeneration, reloadKey, startUrl, noCache) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { webView }
            )
        }

        // Drawn after the WebView inside the same Box, so the fullscreen view covers the page
        // while customView is set.
        customView?.let { fullscreenVideoView ->
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = {
                    FrameLayout(context).apply {
                        setBackgroundColor(AndroidColor.BLACK)

                        (fullscreenVideoView.parent as? ViewGroup)
                            ?.removeView(fullscreenVideoView)

                        addView(
                            fullscreenVideoView,
                            FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        )
                    }
                }
            )
        }
    }

    // Keyed on the instance, so onDispose runs for the old WebView each time a key change or
    // renderer crash replaces it, and once more when the composable leaves the composition.
    DisposableEffect(webView) {
        onDispose {
            backPressManager.reset()

            try {
                // WebView is told the fullscreen view is gone before the instance is destroyed, so
                // it isn't left expecting an overlay.
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
                customView = null
            } catch (_: Exception) {
                // Ignore.
            }

            try {
                // Cookies are flushed before teardown so they reach storage even though the
                // WebView is going away.
                CookieManager.getInstance().flush()

                webView.removeJavascriptInterface(WebAppBridge.JAVASCRIPT_OBJECT_NAME)
                webView.stopLoading()
                webView.loadUrl("about:blank")
                webView.clearHistory()
                webView.removeAllViews()
                // destroy comes last because no other WebView method may be called on an instance
                // after it has been destroyed.
                webView.destroy()
            } catch (_: Exception) {
                // Ignore.
            }
        }
    }
}

private fun normalizeUrl(value: String): String {
    val trimmed = value.trim()

    if (trimmed.isEmpty()) {
        return trimmed
    }

    val uri = Uri.parse(trimmed)

    return if (uri.scheme.isNullOrEmpty()) {
        "https://$trimmed"
    } else {
        trimmed
    }
}

private fun hasAndroidPermission(
    context: Context,
    permission: String
): Boolean {
    // Checks the app's own runtime permission; web pages can only receive camera or microphone
    // access that the app already holds.
    return ContextCompat.checkSelfPermission(
        context,
        permission
    ) == PackageManager.PERMISSION_GRANTED
}
