/*
 * Renders the Wi-Fi settings screen, where the user can switch Wi-Fi on or off, scan, view nearby
 * networks and start a connection. Each value shown comes from WifiNetworkManager and is held in
 * Compose state. refreshState re-reads that state after a permission result, after a failed scan
 * start and whenever the manager's change receiver fires. The first composition either starts a
 * scan or asks for the scan permissions. Tapping a network routes by its security type:
 * unsupported networks show an error, open networks connect at once with an empty password, and
 * others open a password dialog. Every connection outcome is reported through errorManager.
 */
package eu.dorretix.imgroupkiosklauncher

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun WifiSettingsScreen(
    onBack: () -> Unit,
    errorManager: ErrorManager,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on context, so a new context builds a new manager, and the effects below, keyed on the
    // manager, re-register the receiver and run the first scan again.
    val wifiNetworkManager = remember(context) { WifiNetworkManager(context) }
    // These initial values are read once, on first composition; after that they change only
    // through refreshState, the switch handler or the receiver callback.
    val wifiEnabled = remember { mutableStateOf(wifiNetworkManager.isWifiEnabled) }
    val connectedSsid = remember { mutableStateOf(wifiNetworkManager.getConnectedSsid()) }
    val networks = remember { mutableStateOf(wifiNetworkManager.getNetworks()) }
    val hasPermission = remember { mutableStateOf(wifiNetworkManager.hasScanPermission()) }
    // Stays true from startScan until the change receiver fires or the scan fails to start; while
    // true, the scan button is disabled and shows the scanning label.
    val scanning = remember { mutableStateOf(false) }
    // A non-null value makes the password dialog appear for that network.
    val selectedNetwork = remember { mutableStateOf<WifiNetworkInfo?>(null) }

    // wifiEnabled is assigned first because the network list depends on it; while Wi-Fi is off the
    // list is emptied, so no stale scan results stay visible.
    fun refreshState() {
        wifiEnabled.value = wifiNetworkManager.isWifiEnabled
        connectedSsid.value = wifiNetworkManager.getConnectedSsid()
        hasPermission.value = wifiNetworkManager.hasScanPermission()
        networks.value = if (wifiEnabled.value) wifiNetworkManager.getNetworks() else emptyList()
    }

    // Does nothing while Wi-Fi is off. scanning is set before the manager call so the button
    // disables at once. If the manager reports the scan did not start, the flag is cleared and
    // state re-read so the UI does not stay stuck in scanning; otherwise only the receiver
    // callback clears it.
    fun startScan() {
        if (!wifiEnabled.value) return
        scanning.value = true
        val started = wifiNetworkManager.startScan()
        if (!started) {
            scanning.value = false
            refreshState()
        }
    }

    // The result map is ignored: refreshState asks the manager again, and hasPermission then
    // decides whether to scan or show the missing-permission message.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = {
            refreshState()
            if (hasPermission.value) {
                startScan()
            } else {
                errorManager.showError(context.getString(R.string.wifi_permission_missing))
            }
        }
    )

    // The receiver lives exactly as long as this screen's composition and is unregistered in
    // onDispose, so callbacks never reach state that has left composition.
    DisposableEffect(wifiNetworkManager) {
        val receiver = wifiNetworkManager.registerChangeReceiver {
            scanning.value = false
            refreshState()
        }
        onDispose { wifiNetworkManager.unregisterChangeReceiver(receiver) }
    }

    // Runs once per manager instance. A throwing launch is caught and shown as the same
    // missing-permission error that a denied request produces.
    LaunchedEffect(wifiNetworkManager) {
        if (wifiNetworkManager.hasScanPermission()) {
            startScan()
        } else {
            try {
                permissionLauncher.launch(wifiNetworkManager.requiredPermissions())
            } catch (_: Exception) {
                errorManager.showError(context.getString(R.string.wifi_permission_missing))
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = stringResource(R.string.wifi_settings_title),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineSmall
        )
        // WiFi on/off toggle.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = stringResource(R.string.wifi_toggle_label),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = stringResource(if (wifiEnabled.value) R.string.wifi_state_on else R.string.wifi_state_off),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // checked is bound to wifiEnabled, so the switch moves only when setWifiEnabled
            // returns true; on false it stays in place and an error is shown. Turning off clears
            // the list and SSID right away instead of waiting for the receiver.
            Switch(
                checked = wifiEnabled.value,
                onCheckedChange = { desired ->
                    val requested = wifiNetworkManager.setWifiEnabled(desired)
                    if (requested) {
                        wifiEnabled.value = desired
                        if (!desired) {
                            networks.value = emptyList()
                            connectedSsid.value = null
                        }
                    } else {
                        errorManager.showError(context.getString(R.string.wifi_toggle_failed))
                    }
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                    checkedTrackColor = MaterialTheme.colorScheme.primary,
                    uncheckedThumbColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    uncheckedTrackColor = MaterialTheme.colorScheme.surfaceVariant,
                    uncheckedBorderColor = MaterialTheme.colorScheme.outline
                )
            )
        }
        // A null SSID means no connection and selects the not-connected text; otherwise the SSID
        // is formatted into the connected message.
        Text(
            text = connectedSsid.value?.let { stringResource(R.string.wifi_connected_to, it) }
                ?: stringResource(R.string.wifi_not_connected),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.bodyLarge
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Without permission, this button only requests it; the launcher callback then starts
            // the scan once permission is granted.
            OutlinedButton(
                onClick = {
                    if (wifiNetworkManager.hasScanPermission()) {
                        startScan()
                    } else {
                        permissionLauncher.launch(wifiNetworkManager.requiredPermissions())
                    }
                },
                modifier = Modifier.heightIn(min = 56.dp),
                enabled = wifiEnabled.value && !scanning.value
            ) {
                Text(
                    text = stringResource(
                        if (scanning.value) R.string.wifi_scanning_button else R.string.wifi_scan_button
                    ),
                    style = MaterialTheme.typography.titleMedium
                )
            }
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.heightIn(min = 56.dp)
            ) {
                Text(
                    text = stringResource(R.string.wifi_back_button),
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
        Text(
            text = stringResource(R.string.wifi_networks_heading),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium
        )
        // Branch order sets precedence. With Wi-Fi off and no permission, only the disabled hint
        // shows. With Wi-Fi on, no permission and cached networks, the permission text hides the
        // list.
        when {
            !wifiEnabled.value -> {
                Text(
                    text = stringResource(R.string.wifi_disabled_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            !hasPermission.value -> {
                Text(
                    text = stringResource(R.string.wifi_permission_missing),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            networks.value.isEmpty() -> {
                Text(
                    text = stringResource(R.string.wifi_no_networks),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            else -> {
                networks.value.forEach { network ->
                    WifiNetworkRow(network = network) {
                        // Security decides the click: UNSUPPORTED shows an error, OPEN connects at
                        // once, and every other type asks for a password first.
                        when (network.security) {
                            WifiSecurity.UNSUPPORTED -> {
                                errorManager.showError(context.getString(R.string.wifi_unsupported_network))
                            }
                            WifiSecurity.OPEN -> connectToNetwork(wifiNetworkManager, network, "", errorManager, context)
                            else -> selectedNetwork.value = network
                        }
                    }
                }
            }
        }
    }
    // Rendered outside the scrolling Column as a dialog. selectedNetwork is cleared before
    // connecting, so the dialog closes whatever the connection result.
    selectedNetwork.value?.let { network ->
        WifiPasswordDialog(
            network = network,
            onDismiss = { selectedNetwork.value = null },
            onConnect = { password ->
                selectedNetwork.value = null
                connectToNetwork(wifiNetworkManager, network, password, errorManager, context)
            }
        )
    }
}

/**
 * connect reports only whether the attempt started, not whether it succeeded. Both the connecting
 * and the failed message are formatted with the SSID and sent through errorManager.showError.
 */
private fun connectToNetwork(
    wifiNetworkManager: WifiNetworkManager,
    network: WifiNetworkInfo,
    password: String,
    errorManager: ErrorManager,
    context: Context
) {
    val didStart = wifiNetworkManager.connect(
        ssid = network.ssid,
        security = network.security,
        password = password
    )
    val messageRes = if (didStart) R.string.wifi_connecting_message else R.string.wifi_connect_failed
    errorManager.showError(context.getString(messageRes, network.ssid))
}

@Composable
private fun WifiNetworkRow(
    network: WifiNetworkInfo,
    onClick: () -> Unit
) {
    val theme = MaterialTheme.colorScheme
    // A connected network gets a primary border; all others blend in with surfaceVariant.
    val borderColor = if (network.connected) theme.primary else theme.surfaceVariant
    val signalActive = theme.primary
    val signalInactive = theme.surfaceVariant
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = theme.surface,
        border = BorderStroke(1.dp, borderColor)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            WifiSignalBars(
                level = network.signalLevel,
                active = signalActive,
                inactive = signalInactive
            )
            Column {
                Text(
                    text = network.ssid,
                    color = theme.onSurface,
                    style = MaterialTheme.typography.titleMedium
                )
                // The connected state overrides the security label. Any security other than OPEN,
                // WPA3_SAE and WPA_PSK, including UNSUPPORTED, gets the unsupported label.
                val securityLabel = when {
                    network.connected -> R.string.wifi_network_connected
                    network.security == WifiSecurity.OPEN -> R.string.wifi_security_open
                    network.security == WifiSecurity.WPA3_SAE -> R.string.wifi_security_wpa3
                    network.security == WifiSecurity.WPA_PSK -> R.string.wifi_security_wpa
                    else -> R.string.wifi_security_unsupported
                }
                Text(
                    text = stringResource(securityLabel),
                    color = if (network.connected) theme.primary else theme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Draws SIGNAL_LEVELS bars of rising height, bottom-aligned; bars whose index is below level use
 * the active color. A level of 0 leaves all bars inactive, and a level at or above the bar count
 * fills them all.
 */
@Composable
private fun WifiSignalBars(
    level: Int,
    active: Color,
    inactive: Color
) {
    Canvas(modifier = Modifier.size(28.dp)) {
        val bars = WifiNetworkManager.SIGNAL_LEVELS
        // The gap is 8% of the width, and the rest is split evenly among the bars. With 4 bars on
        // a 28 dp canvas, for example: gap 2.24 dp, bar width (28 − 6.72) / 4 = 5.32 dp, heights
        // 7, 14, 21 and 28 dp.
        val gap = size.width * 0.08f
        val barWidth = (size.width - gap * (bars - 1)) / bars
        for (index in 0 until bars) {
            val barHeight = size.height * (index + 1) / bars.toFloat()
            val color = if (index < level) active else inactive
            drawRoundRect(
                color = color,
                topLeft = Offset(x = index * (barWidth + gap), y = size.height - barHeight),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 4f, barWidth / 4f)
            )
        }
    }
}

@Composable
private fun WifiPasswordDialog(
    network: WifiNetworkInfo,
    onDismiss: () -> Unit,
    onConnect: (String) -> Unit
) {
    // This state lives inside the dialog, so clearing selectedNetwork removes it from composition
    // and the next dialog starts with an empty, masked password.
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val passwordError = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            DialogActionButton(stringResource(R.string.wifi_connect_button), {
                // Passwords shorter than MIN_WPA_PASSWORD_LENGTH only set the error flag and keep
                // the dialog open. If that minimum were 8, a 7-character entry would show the
                // error and never reach onConnect.
                if (password.value.length < WifiNetworkManager.MIN_WPA_PASSWORD_LENGTH) passwordError.value = true else onConnect(password.value)
            })
        },
        dismissButton = {
            DialogActionButton(stringResource(R.string.wifi_cancel_button), onDismiss)
        },
        title = {
            Text(text = stringResource(R.string.wifi_password_dialog_title, network.ssid))
        },
        text = {
            OutlinedTextField(
                value = password.value,
                onValueChange = {
                    password.value = it
                    passwordError.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.wifi_password_label)) },
                trailingIcon = {
                    // Toggles between masked and plain password input.
                    TextButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                        Text(
                            stringResource(
                                if (passwordVisible.value) R.string.wifi_password_hide else R.string.wifi_password_show
                            )
                        )
                    }
                },
                supportingText = {
                    if (passwordError.value) {
                        Text(stringResource(R.string.wifi_password_error))
                    }
                },
                isError = passwordError.value,
                visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true
            )
        }
    )
}
