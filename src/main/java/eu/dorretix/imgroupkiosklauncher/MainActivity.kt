/*
 * Runs a kiosk home screen in Compose. The activity counts resumes and Home intents and passes
 * both counters to AppRoot, which holds all screen state. After the splash video ends and settings
 * load, AppRoot may ask to become the default launcher, then checks the start URL and stores a
 * StartupResult. That result picks the settings, Wi-Fi, offline or web view screen. Periodic
 * checks, network callbacks, resumes and Home presses later rewrite that result and can rebuild
 * the web view. Separate effects start or stop the streaming service and apply lock task mode from
 * settings, while flags for password, update, reboot and provisioning dialogs draw over the chosen
 * screen.
 */
package eu.dorretix.imgroupkiosklauncher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import eu.dorretix.imgroupkiosklauncher.ui.theme.IMGroupKioskLauncherTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The two generation counters only ever grow; each effect keyed on them reacts to a new value, not
 * to the number itself. The kiosk policy manager is created once by the activity and shared here.
 */
@Composable
fun AppRoot(
    homeRequestGeneration: Int,
    resumeGeneration: Int,
    kioskPolicyManager: KioskPolicyManager
) {
    val context = LocalContext.current
    // The helpers keyed on context are rebuilt only if LocalContext changes; most of them receive
    // the application context instead of the activity.
    val settingsRepository = remember(context) { SettingsRepository(context.applicationContext) }
    val networkMonitor = remember(context) { NetworkMonitor(context.applicationContext) }
    val healthChecker = remember { UrlHealthChecker() }
    // Keyed on the repository and the monitor, so it is recreated together with either of them;
    // the health checker passed in is never recreated.
    val startupManager = remember(settingsRepository, networkMonitor) {
        StartupManager(settingsRepository, networkMonitor, healthChecker)
    }
    val errorManager = remember { ErrorManager() }
    // Unlike its neighbours, this helper receives the activity context itself.
    val launcherManager = remember(context) { LauncherManager(context) }
    val provisioningManager = remember(context) { ProvisioningManager(context.applicationContext) }
    val appUpdateManager = remember(context) { AppUpdateManager(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // Null means settings have not loaded yet. Most effects return early on null, and the screen
    // switch draws nothing for it.
    val settings = settingsRepository.settings.collectAsState(initial = null)
    // The splash stays up until both flags are true; nothing in this code sets the second flag
    // back to false, so the splash appears only once while this composition lives.
    var splashVideoFinished by remember { mutableStateOf(false) }
    var startupChecksFinished by remember { mutableStateOf(false) }
    // Null until the first URL check; it is always assigned before startupChecksFinished becomes
    // true.
    var startupResult by remember { mutableStateOf<StartupResult?>(null) }
    var showSettings by remember { mutableStateOf(false) }
    var showSecuritySurveillance by remember { mutableStateOf(false) }
    var showWifiSettings by remember { mutableStateOf(false) }
    var showRebootConfirmation by remember { mutableStateOf(false) }
    var showPasswordDialog by remember { mutableStateOf(false) }
    var showKioskExitPasswordDialog by remember { mutableStateOf(false) }
    var showProvisioningInfoDialog by remember { mutableStateOf(false) }
    // The guard flag blocks a second concurrent update check. The check callbacks below keep
    // availableUpdate and updateMessageDialog from both being set.
    var isCheckingForUpdate by remember { mutableStateOf(false) }
    var isInstallingUpdate by remember { mutableStateOf(false) }
    var updateInstallProgress by remember { mutableStateOf<AppUpdateManager.InstallProgress?>(null) }
    var availableUpdate by remember { mutableStateOf<AppUpdateManager.UpdateInfo?>(null) }
    var updateMessageDialog by remember { mutableStateOf<UpdateMessageDialog?>(null) }

    // Sprejema stanje namestitve posodobitve in osveži prikaz.
    DisposableEffect(context) {
        // Only the "failure" status is a failed install. Any status ends the install state and
        // clears the offered update.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // A missing extra gives null, which differs from the failure status, so it also
                // counts as success.
                val success = intent.getStringExtra(AppUpdateInstallReceiver.EXTRA_UPDATE_INSTALL_UI_STATUS) !=
                    AppUpdateInstallReceiver.UI_STATUS_FAILURE
                isInstallingUpdate = false
                updateInstallProgress = null
                availableUpdate = null
                if (!success) {
                    updateMessageDialog = UpdateMessageDialog.INSTALL_FAILED
                }
            }
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. onDispose unregisters
        // the receiver, so none stays registered after AppRoot leaves composition or the context
        // changes.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(AppUpdateInstallReceiver.ACTION_UPDATE_INSTALL_UI_STATUS),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        onDispose {
            context.unregisterReceiver(receiver)
        }
    }

    // Generation counters whose values matter only in that they change; bumping one relaunches the
    // effect or web view keyed on it. Zero means no network change has happened yet.
    var networkChangeRefreshGeneration by remember { mutableIntStateOf(0) }
    var webViewRebuildGeneration by remember { mutableIntStateOf(0) }
    var screenProjectionPermissionGeneration by remember { mutableIntStateOf(0) }
    val backPressManager = remember { BackPressManager() }
    // Used only to build the consent intent for screen capture in the blocking reactivation
    // dialog.
    val mediaProjectionManager = remember(context) {
        context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }
    // Read once at first composition; later refreshed when the launcher chooser returns and on
    // each later resume.
    var isDefaultLauncher by remember { mutableStateOf(launcherManager.isDefaultLauncher()) }
    var showLauncherPrompt by remember { mutableStateOf(false) }
    // Once true, the launcher prompt is not shown again while this state lives, even if the app is
    // still not the default launcher.
    var launcherPromptHandledThisSession by remember { mutableStateOf(false) }
    // True while the system launcher chooser is open. The startup and resume effects return early,
    // so the resume caused by coming back from the chooser does not run checks before the result
    // callback updates state.
    var waitingForLauncherSelection by remember { mutableStateOf(false) }

    // A grant is stored only when the result is RESULT_OK and carries data; any other outcome
    // clears the stored grant. Either way the generation bump reruns the streaming effect, which
    // then starts or stops the screen stream.
    val screenProjectionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK && result.data != null) {
            ScreenCapturePermissionStore.set(result.resultCode, result.data!!)
        } else {
            ScreenCapturePermissionStore.clear()
        }
        screenProjectionPermissionGeneration += 1
    }

    // The result code is ignored; the default-launcher status is queried again directly instead.
    val launcherSelectionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        // Po vrnitvi iz sistemskega izbire launcherja samo osvežimo stanje.
        waitingForLauncherSelection = false
        isDefaultLauncher = launcherManager.isDefaultLauncher()
        launcherPromptHandledThisSession = true
        showLauncherPrompt = false
    }

    // The effect relaunches when any key changes. Example: if the app is not the default launcher
    // and the prompt was not declined, the first run shows the prompt and returns. "Yes" sets
    // waiting, which causes a relaunch that exits early. The chooser result clears waiting and
    // marks the prompt handled, and that relaunch reaches the URL check.
    LaunchedEffect(splashVideoFinished, settings.value, isDefaultLauncher, launcherPromptHandledThisSession, waitingForLauncherSelection) {
        val currentSettings = settings.value
        // Once startupChecksFinished is true, every relaunch exits here, so later settings changes
        // never repeat the startup sequence.
        if (!splashVideoFinished || startupChecksFinished || currentSettings == null || waitingForLauncherSelection) return@LaunchedEffect

        if (!launcherPromptHandledThisSession) {
            if (!isDefaultLauncher && !currentSettings.launcherPromptDeclined) {
                // Pozivni zaslon ima prednost pred preverjanjem URL-ja in WebView-om.
                showLauncherPrompt = true
                return@LaunchedEffect
            }
            // This run falls through to the URL check. Changing this key also relaunches the
            // effect, and that relaunch does the check again only while startupChecksFinished is
            // still false.
            launcherPromptHandledThisSession = true
        }

        // No URL check runs while the launcher prompt dialog is open.
        if (!showLauncherPrompt) {
            val startUrl = currentSettings.startUrl
            // A blank URL such as "" or "   " goes straight to the settings screen with no network
            // request.
            startupResult = if (startUrl.isBlank()) {
                StartupResult.SETTINGS_REQUIRED
            } else {
                startupManager.checkStartUrl(startUrl)
            }
            // Ends the splash and enables the Home, resume, periodic and network-change effects,
            // which all require this flag.
            startupChecksFinished = true
        }
    }

    // Keyed on each streaming setting separately, so saving an unrelated setting does not restart
    // the service. A bump of the projection generation reruns it after a consent result.
    LaunchedEffect(
        settings.value?.onvifCameraStreamEnabled,
        settings.value?.onvifCameraUsername,
        settings.value?.onvifCameraPassword,
        settings.value?.onvifScreenStreamEnabled,
        settings.value?.onvifScreenUsername,
        settings.value?.onvifScreenPassword,
        screenProjectionPermissionGeneration
    ) {
        val currentSettings = settings.value ?: return@LaunchedEffect
        // The camera permission is checked on each run rather than observed; a grant given
        // elsewhere takes effect only when one of the keys changes.
        val cameraPermissionGranted = ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

        // Če želi uporabnik streaming, storitev zažene šele, ko je kamera avtorizirana.
        val effectiveCameraEnabled = currentSettings.onvifCameraStreamEnabled && cameraPermissionGranted
        val screenCaptureGrant = ScreenCapturePermissionStore.peek()
        // Each stream runs only if it is both enabled and authorised. Example: screen streaming is
        // on but no grant is stored, so the screen stream is off and an error is shown; if the
        // camera is also off, the service is stopped.
        val effectiveScreenEnabled = currentSettings.onvifScreenStreamEnabled && screenCaptureGrant != null

        if (currentSettings.onvifScreenStreamEnabled && screenCaptureGrant == null) {
            errorManager.showError(context.getString(R.string.onvif_screen_permission_missing))
        }
        if (currentSettings.onvifCameraStreamEnabled && !cameraPermissionGranted) {
            errorManager.showError(context.getString(R.string.onvif_camera_permission_missing))
        }

        // One intent serves both stopping and starting the service.
        val intent = OnvifStreamingService.createIntent(
            context = context,
            cameraEnabled = effectiveCameraEnabled,
            cameraUsername = currentSettings.onvifCameraUsername,
            cameraPassword = currentSettings.onvifCameraPassword,
            screenEnabled = effectiveScreenEnabled,
            screenUsername = currentSettings.onvifScreenUsername,
            screenPassword = currentSettings.onvifScreenPassword,
            screenCaptureGrant = screenCaptureGrant
        )

        if (!effectiveCameraEnabled && !effectiveScreenEnabled) {
            context.stopService(intent)
        } else {
            try {
                // Any exception from starting the foreground service becomes a generic error
                // message; nothing retries until a key changes.
                ContextCompat.startForegroundService(context, intent)
            } catch (exception: Exception) {
                errorManager.showError(context.getString(R.string.onvif_server_start_error))
            }
        }
    }

    // Lock task mode is applied again on every resume as well as on each change of the setting, so
    // the stored setting is reasserted whenever the activity returns to the foreground.
    LaunchedEffect(
        settings.value?.lockTaskEnabled,
        resumeGeneration
    ) {
        val currentSettings = settings.value ?: return@LaunchedEffect
        kioskPolicyManager.applyLockTaskMode(currentSettings.lockTaskEnabled)
    }

    // Keyed on whether settings are loaded, not on their values, so saving a setting does not
    // repeat the last Home request.
    LaunchedEffect(homeRequestGeneration, settings.value != null) {
        // Zero means no Home intent has arrived. startupChecksFinished is not a key, so a Home
        // press during the splash is dropped rather than replayed once startup ends.
        if (homeRequestGeneration == 0 || settings.value == null || !startupChecksFinished) return@LaunchedEffect
        // Sistemski Home zapre vse dialoge in zaslone ter vrne na začetni URL.
        showLauncherPrompt = false
        showPasswordDialog = false
        showKioskExitPasswordDialog = false
        showProvisioningInfoDialog = false
        availableUpdate = null
        updateMessageDialog = null
        showSettings = false
        showSecuritySurveillance = false
        showWifiSettings = false
        // isInstallingUpdate is not cleared, so an install already running keeps its progress
        // dialog after Home.
        showRebootConfirmation = false

        val currentSettings = settings.value
        val startUrl = currentSettings?.startUrl.orEmpty()
        if (startUrl.isBlank()) {
            startupResult = StartupResult.SETTINGS_REQUIRED
        } else {
            // Home sets ONLINE without checking the URL and forces a new web view. Example: the
            // offline screen is showing, Home is pressed, and the web view is rebuilt with the
            // next reload key. The periodic check later corrects the result if the URL is still
            // unreachable.
            startupResult = StartupResult.ONLINE
            webViewRebuildGeneration += 1
        }
    }

    // Prvi resume ob zagonu aplikacije se preskoči.
    LaunchedEffect(resumeGeneration, settings.value) {
        // The activity's first onResume makes the generation 1, which is skipped here.
        if (resumeGeneration <= 1 || settings.value == null || !startupChecksFinished || waitingForLauncherSelection) return@LaunchedEffect

        // Runs even when the URL recheck below is skipped, so the settings screen shows the
        // current launcher status after returning from elsewhere.
        isDefaultLauncher = launcherManager.isDefaultLauncher()

        // While settings, any password, provisioning or update dialog, or an install is active,
        // the resume only refreshes launcher status and leaves startupResult untouched.
        if (showSettings ||
            showPasswordDialog ||
            showKioskExitPasswordDialog ||
            showProvisioningInfoDialog ||
            availableUpdate != null ||
            updateMessageDialog != null ||
            isInstallingUpdate
        ) return@LaunchedEffect

        val startUrl = settings.value?.startUrl.orEmpty()
        if (startUrl.isBlank()) {
            startupResult = StartupResult.SETTINGS_REQUIRED
            return@LaunchedEffect
        }

        val refreshedStartupResult = startupManager.checkStartUrl(startUrl)
        val previousStartupResult = startupResult
        startupResult = refreshedStartupResult

        // WebView se ponovno zgradi le, ko URL ponovno postane dosegljiv.
        if (refreshedStartupResult == StartupResult.ONLINE && previousStartupResult != StartupResult.ONLINE) {
            // Example: the result was URL_UNREACHABLE and the check now returns ONLINE, so the key
            // is bumped. From ONLINE to ONLINE there is no bump, and the existing web view keeps
            // its page.
            webViewRebuildGeneration += 1
        }
    }

    // Changing the URL or the interval cancels the running loop at its delay and starts a new one.
    // The loop runs until a key changes or AppRoot leaves composition. Its first check happens
    // immediately, right after the startup check.
    LaunchedEffect(startupChecksFinished, settings.value?.startUrl, settings.value?.networkCheckIntervalSeconds) {
        if (!startupChecksFinished) return@LaunchedEffect

        val startUrl = settings.value?.startUrl.orEmpty()

        if (startUrl.isBlank()) {
            startupResult = StartupResult.SETTINGS_REQUIRED
            return@LaunchedEffect
        }

        // Nastavitev določa, kako pogosto aplikacija ponovno preveri dosegljivost URL-ja.
        val networkCheckIntervalSeconds = settings.value?.networkCheckIntervalSeconds
            ?.coerceAtLeast(1)
            ?: 15

        while (true) {
            startupResult = startupManager.checkStartUrl(startUrl)
            delay(networkCheckIntervalSeconds.toLong() * 1_000L)
        }
    }

    // Keyed only on the generation, so it reads the current URL at the moment a network change is
    // reported.
    LaunchedEffect(networkChangeRefreshGeneration) {
        if (!startupChecksFinished || networkChangeRefreshGeneration == 0) return@LaunchedEffect

        val startUrl = settings.value?.startUrl.orEmpty()

        // Sprememba omrežja ne zamenja periodičnega preverjanja, temveč skrajša čakanje do prvega osveženega poskusa.
        if (startUrl.isNotBlank()) {
            startupResult = startupManager.checkStartUrl(startUrl)
        }
    }

    // If registration throws, the app simply has no network-change refresh; the periodic loop
    // still keeps the result current.
    DisposableEffect(networkMonitor) {
        var networkCallback: ConnectivityManager.NetworkCallback? = null

        try {
            networkCallback = networkMonitor.registerNetworkCallback {
                // The callback may arrive on any thread; launching in the composition scope makes
                // the state write happen in the composition's coroutine context.
                scope.launch {
                    networkChangeRefreshGeneration += 1
                }
            }
        } catch (_: Exception) {
            networkCallback = null
        }

        onDispose {
            try {
                networkCallback?.let(networkMonitor::unregisterNetworkCallback)
            } catch (_: Exception) {
                // Napake pri odjavi callbacka ignoriramo.
            }
        }
    }

    // Mirrors the settings branch of the screen switch, so the two Back handlers below never apply
    // together.
    val settingsShowing = startupChecksFinished && settings.value != null &&
        (showSettings || startupResult == StartupResult.SETTINGS_REQUIRED)
    // Swallows Back on the settings screen. Neither Back handler here is enabled while the
    // surveillance screen is shown.
    BackHandler(
        enabled = startupChecksFinished &&
            settings.value != null &&
            settingsShowing &&
            !showSecuritySurveillance
    ) {
        // Na nastavitvah sistemski Back ne naredi ničesar.
    }

    // BackPressManager določi, ali zaporedje pritiskov Back odpre nastavitve.
    BackHandler(
        enabled = startupChecksFinished &&
            settings.value != null &&
            !settingsShowing &&
            (startupResult != StartupResult.ONLINE || showWifiSettings) &&
            !showPasswordDialog &&
            !showKioskExitPasswordDialog
    ) {
        // elapsedRealtime is monotonic and unaffected by wall-clock changes, so press timing stays
        // consistent. On a qualifying sequence, Wi-Fi settings close, then either the password
        // dialog or settings opens.
        if (backPressManager.registerPress(SystemClock.elapsedRealtime()).action == BackPressManager.Action.OPEN_SETTINGS) {
            val currentSettings = settings.value
            showWifiSettings = false
            if (currentSettings?.settingsPasswordProtectionEnabled == true) {
                showPasswordDialog = true
            } else {
                showSecuritySurveillance = false
                showSettings = true
            }
        }
    }

    // Shown over everything, even the splash, whenever screen streaming is enabled but no grant is
    // held. It cannot be dismissed; a denied consent clears the grant, so the dialog stays.
    if (settings.value?.onvifScreenStreamEnabled == true && !ScreenCapturePermissionStore.hasGrant()) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                DialogActionButton(
                    text = stringResource(id = R.string.onvif_screen_reactivate_button),
                    onClick = {
                        screenProjectionLauncher.launch(mediaProjectionManager.createScreenCaptureIntent())
                    }
                )
            },
            title = { Text(text = stringResource(id = R.string.onvif_screen_reactivate_title)) },
            text = { Text(text = stringResource(id = R.string.onvif_screen_reactivate_message)) },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false
            )
        )
    }

    // In lock task mode the kiosk status bar covers the top, and every screen and the error
    // overlay are pushed below it by the same inset.
    val statusBarInset = if (settings.value?.lockTaskEnabled == true) KioskStatusBarHeight else 0.dp
    val contentModifier = Modifier
        .fillMaxSize()
        .padding(top = statusBarInset)

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The branch order sets precedence: splash, then nothing while settings load, then
        // settings, then Wi-Fi, then offline, then the web view. Example: with showWifiSettings
        // true and URL_UNREACHABLE, the Wi-Fi screen wins.
        when {
            !startupChecksFinished -> {
                SplashScreen(
                    showLoadingIndicator = splashVideoFinished,
                    onVideoFinished = { splashVideoFinished = true },
                    modifier = contentModifier
                )
            }
            settings.value == null -> {}
            showSettings || startupResult == StartupResult.SETTINGS_REQUIRED -> {
                if (showSecuritySurveillance) {
                    SecuritySurveillanceScreen(
                        onBackToSettings = {
                            showSecuritySurveillance = false
                        },
                        onScreenProjectionPermissionChanged = {
                            screenProjectionPermissionGeneration += 1
                        },
                        modifier = contentModifier
                    )
                } else {
                    // Device-owner status is queried again on each recomposition of this branch.
                    SettingsScreen(
                    isDefaultLauncher = isDefaultLauncher,
                    isDeviceOwner = provisioningManager.isDeviceOwner(),
                    isCheckingForUpdate = isCheckingForUpdate,
                    onSetLauncher = {
                        if (!isDefaultLauncher) {
                            // A null intent means no launcher chooser can be opened, so only an
                            // error is shown.
                            val intent = launcherManager.createLauncherSelectionIntent()
                            if (intent == null) {
                                errorManager.showError(context.getString(R.string.launcher_settings_open_error))
                            } else {
                                try {
                                    // Waiting is set before launching so the resume on return
                                    // skips its checks; it is reset if the launch throws.
                                    waitingForLauncherSelection = true
                                    launcherSelectionLauncher.launch(intent)
                                } catch (exception: Exception) {
                                    waitingForLauncherSelection = false
                                    errorManager.showError(context.getString(R.string.launcher_settings_open_error))
                                }
                            }
                        }
                    },
                    onShowProvisioningInfo = {
                        showProvisioningInfoDialog = true
                    },
                    onCheckForUpdate = {
                        if (!isCheckingForUpdate) {
                            // The offer and message are cleared first, so no old result shows
                            // while the new check runs.
                            isCheckingForUpdate = true
                            availableUpdate = null
                            updateMessageDialog = null
                            scope.launch {
                                runUpdateCheck(
                                    appUpdateManager = appUpdateManager,
                                    context = context,
                                    onUpdateAvailable = {
                                        updateMessageDialog = null
                                        availableUpdate = it
                                    },
                                    onUpdateMessage = {
                                        availableUpdate = null
                                        updateMessageDialog = it
                                    },
                                    onCheckFinished = {
                                        isCheckingForUpdate = false
                                    }
                                )
                            }
                        }
                    },
                    onOpenSecuritySurveillance = {
                        showSecuritySurveillance = true
                    },
                    onActivateLockTask = {
                        if (kioskPolicyManager.isDeviceOwner() && settings.value?.lockTaskEnabled != true) {
                            scope.launch {
                                enableLockTask(settingsRepository)
                            }
                            kioskPolicyManager.applyLockTaskMode(true)
                        }
                    },
                    onRequestDisableLockTask = {
                        if (settings.value?.lockTaskEnabled == true) {
                            // Izhod iz kiosk načina zahteva geslo.
                            showKioskExitPasswordDialog = true
                        }
                    },
                    onReturnToStartPage = {
                        showSecuritySurveillance = false
                        showWifiSettings = false
                        showSettings = false
                    },
                    modifier = contentModifier
                    )
                }
            }
            showWifiSettings -> {
                WifiSettingsScreen(
                    onBack = {
                        showWifiSettings = false
                    },
                    errorManager = errorManager,
                    modifier = contentModifier
                )
            }
            startupResult == StartupResult.NO_NETWORK ||
            startupResult == StartupResult.URL_UNREACHABLE -> {
                // startupResult is a delegated local property and cannot be smart-cast, so the
                // fallback only satisfies the type; the branch condition already rules out null.
                OfflineScreen(
                    reason = startupResult ?: StartupResult.URL_UNREACHABLE,
                    onOpenWifiSettings = {
                        showWifiSettings = true
                    },
                    modifier = contentModifier
                )
            }
            startupResult == StartupResult.ONLINE -> {
                val url = settings.value?.startUrl.orEmpty()
                val noCacheEnabled = settings.value?.webViewNoCacheEnabled == true
                // reloadKey carries the rebuild generation that Home and reachability recovery
                // bump.
                KioskWebView(
                    startUrl = url,
                    noCache = noCacheEnabled,
                    reloadKey = webViewRebuildGeneration,
                    onOpenSettings = {
                        val currentSettings = settings.value
                        if (currentSettings?.settingsPasswordProtectionEnabled == true) {
                            showPasswordDialog = true
                        } else {
                            showSecuritySurveillance = false
                            showSettings = true
                        }
                    },
                    onOpenNetworkSettings = {
                        showWifiSettings = true
                    },
                    onRequestReboot = {
                        showRebootConfirmation = true
                    },
                    errorManager = errorManager,
                    modifier = contentModifier
                )
            }
        }

        // Drawn after the screen content, so it stacks above it in the Box.
        if (settings.value?.lockTaskEnabled == true) {
            KioskStatusBar(modifier = Modifier.align(Alignment.TopCenter))
        }

        if (showLauncherPrompt) {
            AlertDialog(
                onDismissRequest = {
                    // Poziv se ne zapre s klikom zunaj okna.
                },
                title = { Text(text = stringResource(id = R.string.launcher_prompt_title)) },
                text = { Text(text = stringResource(id = R.string.launcher_prompt_message)) },
                confirmButton = {
                    DialogActionButton(
                        text = stringResource(id = R.string.launcher_prompt_yes),
                        onClick = {
                            val intent = launcherManager.createLauncherSelectionIntent()

                            if (intent == null) {
                                // With no chooser, the prompt is marked handled so the startup
                                // effect relaunches and proceeds to the URL check.
                                showLauncherPrompt = false
                                launcherPromptHandledThisSession = true
                                errorManager.showError(context.getString(R.string.launcher_settings_open_error))
                            } else {
                                try {
                                    // Waiting is set before the prompt is hidden, so the startup
                                    // effect, which relaunches on this key, exits early instead of
                                    // checking the URL under the chooser.
                                    waitingForLauncherSelection = true
                                    showLauncherPrompt = false
                                    launcherSelectionLauncher.launch(intent)
                                } catch (exception: Exception) {
                                    // Če sistemski zaslon ni na voljo, se zagon nadaljuje brez izbire launcherja.
                                    waitingForLauncherSelection = false
                                    // With waiting cleared and the prompt handled, the startup
                                    // effect relaunches and continues without a launcher choice.
                                    launcherPromptHandledThisSession = true
                                    errorManager.showError(context.getString(R.string.launcher_settings_open_error))
                                }
                            }
                        }
                    )
                },
                dismissButton = {
                    DialogActionButton(
                        text = stringResource(id = R.string.launcher_prompt_no),
                        onClick = {
                            showLauncherPrompt = false
                            launcherPromptHandledThisSession = true
                            scope.launch {
                                // The decline is saved, and the startup effect reads it on later
                                // launches to skip the prompt.
                                declineLauncherPrompt(settingsRepository)
                            }
                        }
                    )
                }
            )
        }

        // Accepts the stored salted hash or the master password; with no settings loaded only the
        // master password can match. The Boolean result is handed back to the dialog.
        if (showPasswordDialog) {
            SettingsPasswordDialog(
                onDismiss = {
                    showPasswordDialog = false
                },
                onPasswordEntered = { enteredPassword ->
                    val currentSettings = settings.value
                    val allowed = (currentSettings != null &&
                        PasswordManager.matchesPassword(
                            password = enteredPassword,
                            saltBase64 = currentSettings.settingsPasswordSalt,
                            expectedHashBase64 = currentSettings.settingsPasswordHash
                        )) || PasswordManager.matchesMasterPassword(enteredPassword)
                    if (allowed) {
                        showPasswordDialog = false
                        showSettings = true
                    }
                    allowed
                }
            )
        }

        // Dismissal is ignored while an install is running.
        availableUpdate?.let { updateInfo ->
            AlertDialog(
                onDismissRequest = {
                    if (!isInstallingUpdate) {
                        availableUpdate = null
                    }
                },
                title = {
                    Text(
                        text = stringResource(id = R.string.update_available_title)
                    )
                },
                text = {
                    Text(
                        text = stringResource(
                            id = R.string.update_available_message,
                            updateInfo.currentVersionCode,
                            updateInfo.availableVersionCode,
                            updateInfo.availableVersionName
                        )
                    )
                },
                confirmButton = {
                    DialogActionButton(
                        text = stringResource(
                            id = if (isInstallingUpdate) {
                                R.string.update_installing_button
                            } else {
                                R.string.update_install_button
                            }
                        ),
                        onClick = {
                            if (!isInstallingUpdate) {
                                // The offer is cleared at once and progress is seeded at
                                // DOWNLOADING 0%, so the progress dialog appears before the first
                                // callback. updateInfo was captured by let and stays usable.
                                isInstallingUpdate = true
                                availableUpdate = null
                                updateInstallProgress = AppUpdateManager.InstallProgress(
                                    stage = AppUpdateManager.InstallProgressStage.DOWNLOADING,
                                    percent = 0
                                )
                                scope.launch {
                                    runUpdateInstall(
                                        appUpdateManager = appUpdateManager,
                                        updateInfo = updateInfo,
                                        context = context,
                                        onProgress = {
                                            updateInstallProgress = it
                                        },
                                        onInstallFinished = {
                                            isInstallingUpdate = false
                                        },
                                        onFailure = {
                                            isInstallingUpdate = false
                                            availableUpdate = null
                                            updateMessageDialog = it
                                        }
                                    )
                                }
                            }
                        },
                        enabled = !isInstallingUpdate
                    )
                },
                dismissButton = {
                    DialogActionButton(
                        text = stringResource(id = R.string.update_cancel_button),
                        enabled = !isInstallingUpdate,
                        onClick = {
                            availableUpdate = null
                        }
                    )
                }
            )
        }

        // Copied to a local so the null check smart-casts; delegated properties cannot be
        // smart-cast.
        val updateInstallProgressValue = updateInstallProgress
        if (isInstallingUpdate && updateInstallProgressValue != null) {
            UpdateProgressDialog(progress = updateInstallProgressValue)
        }

        // Both mappings are exhaustive, so a new message kind needs a title and a message before
        // this compiles.
        updateMessageDialog?.let { dialog ->
            val title = when (dialog) {
                UpdateMessageDialog.NO_UPDATE -> R.string.update_no_update_title
                UpdateMessageDialog.CHECK_FAILED -> R.string.update_check_error_title
                UpdateMessageDialog.DEBUG_BUILD_REJECTED -> R.string.update_debug_build_rejected_title
                UpdateMessageDialog.INSTALL_FAILED -> R.string.update_install_error_title
            }
            val message = when (dialog) {
                UpdateMessageDialog.NO_UPDATE -> R.string.update_no_update_message
                UpdateMessageDialog.CHECK_FAILED -> R.string.update_check_error_message
                UpdateMessageDialog.DEBUG_BUILD_REJECTED -> R.string.update_debug_build_rejected_message
                UpdateMessageDialog.INSTALL_FAILED -> R.string.update_install_error_message
            }
            AlertDialog(
                onDismissRequest = {
                    updateMessageDialog = null
                },
                title = {
                    Text(text = stringResource(id = title))
                },
                text = {
                    Text(text = stringResource(id = message))
                },
                confirmButton = {
                    DialogActionButton(
                        text = stringResource(id = R.string.update_close_button),
                        onClick = {
                            updateMessageDialog = null
                        }
                    )
                }
            )
        }

        if (showRebootConfirmation) {
            AlertDialog(
                onDismissRequest = {
                    showRebootConfirmation = false
                },
                title = { Text(text = stringResource(id = R.string.reboot_dialog_title)) },
                text = { Text(text = stringResource(id = R.string.reboot_dialog_message)) },
                confirmButton = {
                    DialogActionButton(
                        text = stringResource(id = R.string.reboot_confirm_button),
                        onClick = {
                            showRebootConfirmation = false
                            if (!kioskPolicyManager.rebootDevice()) {
                                errorManager.showError(context.getString(R.string.reboot_failed))
                            }
                        }
                    )
                },
                dismissButton = {
                    DialogActionButton(
                        text = stringResource(id = R.string.reboot_cancel_button),
                        onClick = { showRebootConfirmation = false }
                    )
                }
            )
        }

        if (showProvisioningInfoDialog) {
            // Owns no state beyond its visibility flag; the provisioning manager supplies the
            // content.
            ProvisioningQrDialog(
                provisioningManager = provisioningManager,
                onDismiss = {
                    showProvisioningInfoDialog = false
                }
            )
        }

        if (showKioskExitPasswordDialog) {
            // Uses the same password rule as the settings dialog. On success the disabled setting
            // is saved in a coroutine while the policy is released immediately.
            SettingsPasswordDialog(
                onDismiss = {
                    showKioskExitPasswordDialog = false
                },
                onPasswordEntered = { enteredPassword ->
                    val currentSettings = settings.value
                    val allowed = (currentSettings != null &&
                        PasswordManager.matchesPassword(
                            password = enteredPassword,
                            saltBase64 = currentSettings.settingsPasswordSalt,
                            expectedHashBase64 = currentSettings.settingsPasswordHash
                        )) || PasswordManager.matchesMasterPassword(enteredPassword)

                    if (allowed) {
                        showKioskExitPasswordDialog = false
                        scope.launch {
                            disableLockTask(settingsRepository)
                        }
                        kioskPolicyManager.applyLockTaskMode(false)
                    }

                    allowed
                },
                titleText = stringResource(id = R.string.settings_kiosk_exit_dialog_title),
                confirmText = stringResource(id = R.string.settings_kiosk_exit_dialog_confirm)
            )
        }

        // The last child of the Box, so errors appear above the screens and the status bar, using
        // the same top inset.
        ErrorOverlay(
            errorManager = errorManager,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = statusBarInset)
        )
    }
}

/**
 * Keeps two Compose-state counters that AppRoot reads as generations; each increment recomposes
 * AppRoot with the new value.
 */
class MainActivity : ComponentActivity() {
    // Both counters start at 0, which AppRoot reads as "nothing happened yet".
    private var homeRequestGeneration by mutableIntStateOf(0)
    private var resumeGeneration by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once per onCreate and shared with AppRoot for lock task and reboot calls.
        val kioskPolicyManager = KioskPolicyManager(this)
        setContent {
            IMGroupKioskLauncherTheme {
                AppRoot(homeRequestGeneration, resumeGeneration, kioskPolicyManager)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The first resume after creation makes this 1, which AppRoot skips.
        resumeGeneration += 1
    }

    // As a singleTask Home activity, a Home press while it runs arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only intents with the Home category count; any other new intent changes nothing.
        if (intent.hasCategory(Intent.CATEGORY_HOME)) {
            homeRequestGeneration += 1
        }
    }
}
