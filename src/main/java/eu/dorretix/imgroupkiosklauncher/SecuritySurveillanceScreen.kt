/*
 * Builds the security and surveillance settings screen. It covers the settings password and two
 * RTSP stream switches, one for the camera and one for the screen, each with its own credentials.
 * Stored settings flow from SettingsRepository into local Compose state exactly once. The user
 * edits that state, the screen validates it on every recomposition, and the Save button writes it
 * back through saveSecuritySettings. Turning the camera stream on needs the CAMERA runtime
 * permission. Turning the screen stream on needs the system screen-capture consent, which is kept
 * in ScreenCapturePermissionStore and reported through onScreenProjectionPermissionChanged.
 * StreamSettingsSection and StreamUrlCopyButton are stateless helpers that draw each stream's
 * controls from values hoisted here.
 */
package eu.dorretix.imgroupkiosklauncher

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

/**
 * Every editable value is local remembered state seeded from the repository, so nothing reaches
 * storage until Save runs. Leaving through either back path drops unsaved edits.
 */
@Composable
fun SecuritySurveillanceScreen(
    onBackToSettings: () -> Unit,
    onScreenProjectionPermissionChanged: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on context, so a new repository is made only if LocalContext changes; it is given the
    // application context rather than the Activity.
    val repository = remember(context) { SettingsRepository(context.applicationContext) }
    // The initial null marks the settings as not yet loaded; the seeding effect below waits for
    // the first non-null emission.
    val settingsState = repository.settings.collectAsState(initial = null)
    val coroutineScope = rememberCoroutineScope()
    // Guards the one-time seeding, so later emissions from the settings flow, such as the one
    // after Save, do not overwrite edits in progress.
    var initialized by remember { mutableStateOf(false) }
    var passwordProtectionEnabled by remember { mutableStateOf(false) }
    // The two password fields always start empty and are never filled from storage; stored data is
    // only consulted through settingsPasswordHash in passwordRequired.
    var password by remember { mutableStateOf("") }
    var passwordRepeat by remember { mutableStateOf("") }
    var passwordsVisible by remember { mutableStateOf(false) }
    var onvifCameraStreamEnabled by remember { mutableStateOf(false) }
    var onvifCameraUsername by remember { mutableStateOf("") }
    var onvifCameraPassword by remember { mutableStateOf("") }
    var onvifCameraPasswordVisible by remember { mutableStateOf(false) }
    var onvifScreenStreamEnabled by remember { mutableStateOf(false) }
    var onvifScreenUsername by remember { mutableStateOf("") }
    var onvifScreenPassword by remember { mutableStateOf("") }
    var onvifScreenPasswordVisible by remember { mutableStateOf(false) }
    // The camera switch turns on only if the user grants the permission; a denial sets it to
    // false.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        onvifCameraStreamEnabled = granted
    }
    val mediaProjectionManager = remember(context) {
        context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }
    // On RESULT_OK with an intent, the result code and data are kept for later capture. Any other
    // result clears the store, dropping an earlier grant too, and the callback fires in both
    // cases.
    val screenCaptureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            ScreenCapturePermissionStore.set(result.resultCode, data)
            onvifScreenStreamEnabled = true
        } else {
            ScreenCapturePermissionStore.clear()
            onvifScreenStreamEnabled = false
        }
        onScreenProjectionPermissionChanged()
    }

    // Reruns on every new settings value, but the initialized flag lets only the first non-null
    // value write into the local state.
    LaunchedEffect(settingsState.value) {
        val settings = settingsState.value
        if (settings != null && !initialized) {
            passwordProtectionEnabled = settings.settingsPasswordProtectionEnabled
            onvifCameraStreamEnabled = settings.onvifCameraStreamEnabled
            onvifCameraUsername = settings.onvifCameraUsername
            onvifCameraPassword = settings.onvifCameraPassword
            // Screen streaming only stays on while a screen capture grant is held.
            onvifScreenStreamEnabled = settings.onvifScreenStreamEnabled && ScreenCapturePermissionStore.hasGrant()
            onvifScreenUsername = settings.onvifScreenUsername
            onvifScreenPassword = settings.onvifScreenPassword
            initialized = true
        }
    }

    // Two empty fields also count as matching, so leaving both blank never shows the mismatch
    // error.
    val passwordsMatch = password == passwordRepeat
    // A new password is mandatory only when protection is on, no hash is stored yet and the field
    // is empty. For example, with protection on, no stored hash and an empty field, this is true
    // and Save is disabled. With a stored hash and both fields empty, it is false, the fields
    // match, and Save is allowed.
    val passwordRequired =
        passwordProtectionEnabled &&
            settingsState.value?.settingsPasswordHash.isNullOrEmpty() &&
            password.isEmpty()
    val passwordReady = !passwordRequired && passwordsMatch
    // Valid when both fields are blank, or the username has non-space text and the password is
    // non-empty. A password of spaces passes the second check. Username "" with password "x" fails
    // both checks, and username "admin" with password "" fails too.
    val cameraCredentialsValid =
        (onvifCameraUsername.isBlank() && onvifCameraPassword.isBlank()) ||
            (onvifCameraUsername.isNotBlank() && onvifCameraPassword.isNotEmpty())
    val screenCredentialsValid =
        (onvifScreenUsername.isBlank() && onvifScreenPassword.isBlank()) ||
            (onvifScreenUsername.isNotBlank() && onvifScreenPassword.isNotEmpty())
    // Read on every recomposition; a null address leaves both URLs null, so the copy buttons show
    // the unavailable label and are disabled.
    val localAddress = LocalNetworkAddress.currentIpv4Address()
    val cameraStreamUrl = localAddress?.let { "rtsp://$it:${RtspServer.DEFAULT_PORT}/camera" }
    val screenStreamUrl = localAddress?.let { "rtsp://$it:${RtspServer.DEFAULT_PORT}/screen" }

    // System back goes to the settings screen through the same callback as the back button,
    // without saving.
    BackHandler { onBackToSettings() }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.security_surveillance_title),
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onBackground
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = stringResource(R.string.settings_password_protection_label),
                modifier = Modifier.padding(top = 12.dp),
                color = MaterialTheme.colorScheme.onBackground
            )
            // Turning protection off also wipes both typed passwords and hides them, so turning it
            // on again starts with empty fields.
            Switch(
                checked = passwordProtectionEnabled,
                onCheckedChange = {
                    passwordProtectionEnabled = it
                    if (!it) {
                        password = ""
                        passwordRepeat = ""
                        passwordsVisible = false
                    }
                }
            )
        }

        // The password fields exist only while protection is on, so their error states show only
        // in that case.
        if (passwordProtectionEnabled) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both password fields read and flip the same passwordsVisible flag, so either eye
                // icon reveals or hides both together.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(R.string.settings_password_label)) },
                    trailingIcon = {
                        IconButton(onClick = { passwordsVisible = !passwordsVisible }) {
                            if (passwordsVisible) {
                                Icon(Icons.Outlined.VisibilityOff, contentDescription = "Hide settings passwords")
                            } else {
                                Icon(Icons.Outlined.Visibility, contentDescription = "Show settings passwords")
                            }
                        }
                    },
                    visualTransformation = if (passwordsVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    singleLine = true,
                    isError = passwordRequired,
                    supportingText = {
                        if (passwordRequired) Text(stringResource(R.string.settings_password_required))
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = MaterialTheme.colorScheme.onBackground,
                        unfocusedTextColor = MaterialTheme.colorScheme.onBackground,
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = MaterialTheme.colorScheme.primary,
                        cursorColor = MaterialTheme.colorScheme.primary
                    )
                )
                // The mismatch error is shown only on the repeat field, and only while the two
                // texts differ.
                OutlinedTextField(
                    value = passwordRepeat,
                    onValueChange = { passwordRepeat = it },
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(R.string.settings_password_repeat_label)) },
                    trailingIcon = {
                        IconButton(onClick = { passwordsVisible = !passwordsVisible }) {
                            if (passwordsVisible) {
                                Icon(Icons.Outlined.VisibilityOff, contentDescription = "Hide settings passwords")
                            } else {
                                Icon(Icons.Outlined.Visibility, contentDescription = "Show settings passwords")
                            }
                        }
                    },
                    visualTransformation = if (passwordsVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    singleLine = true,
                    isError = !passwordsMatch,
                    supportingText = {
                        if (!passwordsMatch) {
                            Text(stringResource(R.string.settings_password_mismatch))
                        }
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = MaterialTheme.colorScheme.onBackground,
                        unfocusedTextColor = MaterialTheme.colorScheme.onBackground,
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = MaterialTheme.colorScheme.primary,
                        cursorColor = MaterialTheme.colorScheme.primary
                    )
                )
            }
        }

        // If CAMERA is already granted, the switch turns on at once; otherwise the permission
        // dialog opens and its result sets the switch. Turning it off never touches the
        // permission.
        StreamSettingsSection(
            title = stringResource(R.string.settings_onvif_camera_stream_label),
            enabled = onvifCameraStreamEnabled,
            onEnabledChange = { enabled ->
                if (!enabled) {
                    onvifCameraStreamEnabled = false
                } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    onvifCameraStreamEnabled = true
                } else {
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }
            },
            username = onvifCameraUsername,
            onUsernameChange = { onvifCameraUsername = it },
            password = onvifCameraPassword,
            onPasswordChange = { onvifCameraPassword = it },
            passwordVisible = onvifCameraPasswordVisible,
            onTogglePasswordVisibility = { onvifCameraPasswordVisible = !onvifCameraPasswordVisible },
            url = cameraStreamUrl,
            credentialsComplete = cameraCredentialsValid
        )

        // Every attempt to turn the switch on opens the system capture-consent dialog, whose
        // result handler sets the switch and the store. Turning it off only flips local state and
        // leaves ScreenCapturePermissionStore unchanged.
        StreamSettingsSection(
            title = stringResource(R.string.settings_onvif_screen_stream_label),
            enabled = onvifScreenStreamEnabled,
            onEnabledChange = { enabled ->
                if (!enabled) {
                    onvifScreenStreamEnabled = false
                } else {
                    screenCaptureLauncher.launch(mediaProjectionManager.createScreenCaptureIntent())
                }
            },
            username = onvifScreenUsername,
            onUsernameChange = { onvifScreenUsername = it },
            password = onvifScreenPassword,
            onPasswordChange = { onvifScreenPassword = it },
            passwordVisible = onvifScreenPasswordVisible,
            onTogglePasswordVisibility = { onvifScreenPasswordVisible = !onvifScreenPasswordVisible },
            url = screenStreamUrl,
            credentialsComplete = screenCredentialsValid
        )

        // Enabled only when passwordReady holds and both credential pairs are valid, even for a
        // stream that is switched off. The save runs in the composition's coroutine scope.
        Button(
            onClick = {
                coroutineScope.launch {
                    saveSecuritySettings(
                        repository = repository,
                        onScreenProjectionPermissionChanged = onScreenProjectionPermissionChanged,
                        passwordProtectionEnabled = passwordProtectionEnabled,
                        password = password,
                        onvifCameraStreamEnabled = onvifCameraStreamEnabled,
                        onvifCameraUsername = onvifCameraUsername,
                        onvifCameraPassword = onvifCameraPassword,
                        onvifScreenStreamEnabled = onvifScreenStreamEnabled,
                        onvifScreenUsername = onvifScreenUsername,
                        onvifScreenPassword = onvifScreenPassword
                    )
                    // Clearing both fields together keeps them matching after the save, so the
                    // typed password is not left in state.
                    password = ""
                    passwordRepeat = ""
                }
            },
            enabled = passwordReady && cameraCredentialsValid && screenCredentialsValid,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
        ) {
            Text(stringResource(R.string.settings_save_button))
        }

        // Does the same as system back, discarding unsaved edits.
        OutlinedButton(
            onClick = onBackToSettings,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
        ) {
            Text(stringResource(R.string.security_surveillance_back_button))
        }
    }
}

/**
 * A stateless section that draws the current values and reports every change through its
 * callbacks; the caller owns all state and validation.
 */
@Composable
private fun StreamSettingsSection(
    title: String,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    username: String,
    onUsernameChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    passwordVisible: Boolean,
    onTogglePasswordVisibility: () -> Unit,
    url: String?,
    credentialsComplete: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(top = 12.dp),
            color = MaterialTheme.colorScheme.onBackground
        )
        Switch(
            checked = enabled,
            onCheckedChange = onEnabledChange
        )
    }
    // The credential fields, URL button and warning are hidden while the switch is off. The
    // caller's Save check still applies to the hidden credentials.
    if (enabled) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedTextField(
                value = username,
                onValueChange = onUsernameChange,
                modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.settings_onvif_username_label)) },
                singleLine = true
            )
            OutlinedTextField(
                value = password,
                onValueChange = onPasswordChange,
                modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.settings_onvif_password_label)) },
                trailingIcon = {
                    IconButton(onClick = onTogglePasswordVisibility) {
                        if (passwordVisible) {
                            Icon(
                                imageVector = Icons.Outlined.VisibilityOff,
                                contentDescription = stringResource(R.string.settings_password_hide)
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Outlined.Visibility,
                                contentDescription = stringResource(R.string.settings_password_show)
                            )
                        }
                    }
                },
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true
            )
        }
        // Shown only while the stream is enabled, so the copy button appears only once the user
        // has turned the stream on.
        StreamUrlCopyButton(url = url)
        // credentialsComplete comes from the caller's validity rule, so this warning and the
        // disabled Save button always agree for this stream.
        if (!credentialsComplete) {
            Text(
                text = stringResource(R.string.settings_onvif_credentials_incomplete),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}

/**
 * A null url shows the unavailable label and disables the button; otherwise the label is built
 * from the URL and a click copies the plain URL text.
 */
@Composable
private fun StreamUrlCopyButton(url: String?) {
    val clipboard = LocalClipboardManager.current
    val label = if (url == null) {
        stringResource(R.string.settings_onvif_stream_url_unavailable)
    } else {
        // The URL is passed as the format argument of the string resource, so the label text wraps
        // the URL with the resource's wording.
        stringResource(R.string.settings_onvif_stream_url, url)
    }
    OutlinedButton(
        onClick = {
            if (url != null) {
                clipboard.setText(AnnotatedString(url))
            }
        },
        enabled = url != null,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
