/*
 * Shows the kiosk launcher's settings form and its action buttons in a single scrolling column.
 * Stored values come from SettingsRepository's settings flow and are copied once into local form
 * state. The user edits that local state, and Save writes it back to the repository in a
 * coroutine. The other buttons only call the callbacks the caller passed in. The lock-task button
 * picks its callback and label from the stored lockTaskEnabled value and the isDeviceOwner flag.
 */
package eu.dorretix.imgroupkiosklauncher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    isDefaultLauncher: Boolean,
    isDeviceOwner: Boolean,
    onSetLauncher: () -> Unit,
    onShowProvisioningInfo: () -> Unit,
    isCheckingForUpdate: Boolean,
    onCheckForUpdate: () -> Unit,
    onOpenSecuritySurveillance: () -> Unit,
    onActivateLockTask: () -> Unit,
    onRequestDisableLockTask: () -> Unit,
    onReturnToStartPage: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The repository is built from the application context and is kept across recompositions; a
    // new one is created only when the context changes.
    val repository = remember(context) { SettingsRepository(context.applicationContext) }
    // Until the flow emits, settings is null, so the form shows the defaults below and the
    // lock-task button treats lock task as off.
    val settings by repository.settings.collectAsState(initial = null)
    val coroutineScope = rememberCoroutineScope()

    // These are editable local copies of the stored settings; the stored values replace them only
    // when the settings first load.
    var startUrl by remember { mutableStateOf("") }
    var initialized by remember { mutableStateOf(false) }
    // The interval is kept as text so the user can pass through empty or partial input while
    // typing; it is parsed on each recomposition below.
    var networkCheckInterval by remember { mutableStateOf("15") }
    var webViewNoCacheEnabled by remember { mutableStateOf(false) }

    // Fill the form once with the stored settings
    LaunchedEffect(settings) {
        settings?.let { settings ->
            if (!initialized) {
                startUrl = settings.startUrl
                webViewNoCacheEnabled = settings.webViewNoCacheEnabled
                networkCheckInterval = settings.networkCheckIntervalSeconds.toString()
                initialized = true
            }
        }
    }

    // toIntOrNull gives null for text that is not a number and for numbers too large for Int, so
    // "15" gives 15 while "", "abc" and "9999999999" give null.
    val networkIntervalValue = networkCheckInterval.toIntOrNull()
    // Null, zero or negative values all count as invalid, so "0" and "-3" flag the field and
    // disable Save just as "abc" does.
    val networkIntervalInvalid = networkIntervalValue == null || networkIntervalValue <= 0

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.settings_title),
            color = MaterialTheme.colorScheme.onBackground
        )

        // These colours are used for the start URL field; the interval field builds the same
        // colours inline.
        val textFieldColors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = MaterialTheme.colorScheme.onBackground,
            unfocusedTextColor = MaterialTheme.colorScheme.onBackground,
            cursorColor = MaterialTheme.colorScheme.primary,
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = MaterialTheme.colorScheme.primary
        )

        OutlinedTextField(
            value = startUrl,
            onValueChange = { startUrl = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(text = stringResource(R.string.settings_start_url_label)) },
            singleLine = true,
            colors = textFieldColors
        )

        // The whole row is toggleable, so tapping the label text also flips the option, and the
        // row carries the checkbox role for accessibility.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = webViewNoCacheEnabled,
                    role = Role.Checkbox,
                    onValueChange = { webViewNoCacheEnabled = it }
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // onCheckedChange is null so that only the row's toggleable handles clicks and the
            // checkbox is not a second click target.
            Checkbox(checked = webViewNoCacheEnabled, onCheckedChange = null)
            Column(
                modifier = Modifier.padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.settings_no_cache_label),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = stringResource(R.string.settings_no_cache_description),
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        OutlinedTextField(
            value = networkCheckInterval,
            onValueChange = { networkCheckInterval = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(text = stringResource(R.string.settings_network_interval_label)) },
            isError = networkIntervalInvalid,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            supportingText = {
                if (networkIntervalInvalid) {
                    Text(text = stringResource(R.string.settings_network_interval_error))
                }
            },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = MaterialTheme.colorScheme.onBackground,
                unfocusedTextColor = MaterialTheme.colorScheme.onBackground,
                cursorColor = MaterialTheme.colorScheme.primary,
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = MaterialTheme.colorScheme.primary
            )
        )

        OutlinedButton(
            onClick = onOpenSecuritySurveillance,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
        ) {
            Text(
                text = stringResource(R.string.settings_security_surveillance_button),
                style = MaterialTheme.typography.titleMedium
            )
        }

        OutlinedButton(
            onClick = onShowProvisioningInfo,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
        ) {
            Text(
                text = stringResource(R.string.settings_qr_provisioning_button),
                style = MaterialTheme.typography.titleMedium
            )
        }

        // The button is disabled unless the app is device owner. When it is enabled, the callback
        // depends on the stored lockTaskEnabled value rather than local state, so an unloaded
        // (null) setting leads to onActivateLockTask.
        OutlinedButton(
            onClick = {
                if (settings?.lockTaskEnabled == true) {
                    onRequestDisableLockTask()
                } else {
                    onActivateLockTask()
                }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            enabled = isDeviceOwner
        ) {
            // The device-owner check comes first, so the missing-owner label wins whatever the
            // lock-task state is.
            val label = when {
                !isDeviceOwner -> stringResource(R.string.settings_kiosk_device_owner_missing_button)
                settings?.lockTaskEnabled == true -> stringResource(R.string.settings_kiosk_exit_button)
                else -> stringResource(R.string.settings_kiosk_activate_button)
            }
            Text(
                text = label,
                style = MaterialTheme.typography.titleMedium
            )
        }

        // The button stays disabled while isCheckingForUpdate is true, so a check cannot be
        // started again until the caller clears the flag.
        OutlinedButton(
            onClick = onCheckForUpdate,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            enabled = !isCheckingForUpdate
        ) {
            val text = if (isCheckingForUpdate) {
                stringResource(R.string.settings_checking_update_button)
            } else {
                stringResource(R.string.settings_check_update_button)
            }
            Text(text = text, style = MaterialTheme.typography.titleMedium)
        }

        // Once the app is the default launcher, the button is disabled and its label changes.
        OutlinedButton(
            onClick = onSetLauncher,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            enabled = !isDefaultLauncher
        ) {
            val text = if (isDefaultLauncher) {
                stringResource(R.string.settings_launcher_already_set_button)
            } else {
                stringResource(R.string.settings_set_launcher_button)
            }
            Text(text = text, style = MaterialTheme.typography.titleMedium)
        }

        Button(
            onClick = {
                if (networkIntervalValue != null) {
                    // The three writes run one after another in a single coroutine, in this order.
                    // The scope is tied to this composition, so leaving the screen cancels any
                    // writes still pending.
                    coroutineScope.launch {
                        // Surrounding whitespace is trimmed only in the stored value; the text
                        // field keeps what the user typed.
                        repository.setStartUrl(startUrl.trim())
                        repository.setWebViewNoCacheEnabled(webViewNoCacheEnabled)
                        repository.setNetworkCheckIntervalSeconds(networkIntervalValue)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            enabled = !networkIntervalInvalid
        ) {
            Text(
                text = stringResource(R.string.settings_save_button),
                style = MaterialTheme.typography.titleMedium
            )
        }

        // This button only calls onReturnToStartPage and does not save, so edits that have not
        // been saved stay in local state only.
        OutlinedButton(
            onClick = onReturnToStartPage,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
        ) {
            Text(
                text = stringResource(R.string.settings_return_to_start_button),
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
