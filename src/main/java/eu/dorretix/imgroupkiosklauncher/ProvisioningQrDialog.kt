/*
 * Shows a dialog for building a device-provisioning QR code from an APK download URL and optional
 * Wi-Fi settings, unless the device is already a device owner, in which case it shows only a
 * notice. All inputs and results live in remembered state holders in ProvisioningQrDialog.
 * ProvisioningManager validates the inputs again on every recomposition. The generate button
 * launches generateProvisioningQr with those same holders, and the right-hand pane reads them back
 * to show either progress, the finished QR bitmap or a placeholder. Editing any input discards the
 * current code so it cannot drift from what is shown in the form.
 */
package eu.dorretix.imgroupkiosklauncher

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * Takes the manager that supplies the context, device-owner check and validators, and a callback
 * the dialog calls to close itself; the dialog never hides itself, so the caller must stop
 * composing it inside onDismiss.
 */
@Composable
fun ProvisioningQrDialog(
    provisioningManager: ProvisioningManager,
    onDismiss: () -> Unit
) {
    // The scope belongs to this composition, so a generation still running when the dialog leaves
    // the screen is cancelled with it; the same scope is also handed to generateProvisioningQr.
    val scope = rememberCoroutineScope()
    // The URL field is prefilled from a string resource, read only on first composition; later
    // edits survive recomposition but a newly shown dialog starts from the resource again.
    val apkDownloadUrl = remember {
        mutableStateOf(provisioningManager.context.getString(R.string.provisioning_apk_download_url))
    }
    // The Wi-Fi fields start empty with WPA/WPA2 selected and the network not hidden, so the
    // security controls stay out of view until an SSID is typed.
    val wifiSsid = remember { mutableStateOf("") }
    val wifiPassword = remember { mutableStateOf("") }
    val wifiSecurity = remember { mutableStateOf(ProvisioningWifiSecurity.WPA_WPA2) }
    val wifiHidden = remember { mutableStateOf(false) }
    // A null bitmap means no code exists for the current inputs, and the right pane then shows the
    // placeholder.
    val qrImage = remember { mutableStateOf<Bitmap?>(null) }
    val isGenerating = remember { mutableStateOf(false) }
    val generationFailed = remember { mutableStateOf(false) }
    // Null means no download percentage is known yet, which selects the spinner instead of the
    // progress bar while generating.
    val apkDownloadProgressPercent = remember { mutableStateOf<Int?>(null) }
    // Not remembered, so device-owner status is asked again on every recomposition rather than
    // cached for the dialog's lifetime.
    val isDeviceOwner = provisioningManager.isDeviceOwner()
    // Both validators run on each recomposition against the current text, so the error outline and
    // the button's enabled state follow each keystroke.
    val isApkDownloadUrlValid = provisioningManager.isApkDownloadUrlValid(apkDownloadUrl.value)
    val isWifiInputValid = provisioningManager.isWifiInputValid(
        wifiSsid = wifiSsid.value,
        wifiPassword = wifiPassword.value,
        wifiSecurity = wifiSecurity.value
    )
    // Both checks must pass; for example, a valid URL with a WPA/WPA2 SSID whose password the
    // manager rejects leaves the generate button disabled.
    val canGenerate = isApkDownloadUrlValid && isWifiInputValid

    // With usePlatformDefaultWidth off, the platform's narrow default dialog width no longer
    // applies, and the dialog takes 90% of the window so the form and the QR pane fit side by
    // side.
    AlertDialog(
        modifier = Modifier.fillMaxWidth(0.9f),
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        ),
        onDismissRequest = {
            if (isGenerating.value) {
                // Back presses and outside taps are ignored while a code is being generated; the
                // close button is disabled for the same period, so the dialog cannot be closed
                // mid-generation.
                return@AlertDialog
            }
            onDismiss()
        },
        title = { Text(text = stringResource(id = R.string.provisioning_dialog_title)) },
        text = {
            if (isDeviceOwner) {
                // For a device that is already owner only this message is shown, with no inputs
                // and no generate button.
                Text(text = stringResource(id = R.string.provisioning_dialog_already_device_owner))
            } else {
                // IntrinsicSize.Min gives the row a fixed height taken from its children, so the
                // two panes with fillMaxHeight share one height and the square QR image is sized
                // by the form column's height.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Left pane: the form, weighted equally with the right pane so each takes half
                    // of the width left after the 24dp gap.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(
                            text = stringResource(id = R.string.provisioning_dialog_message),
                            style = MaterialTheme.typography.bodySmall
                        )

                        // Every input handler clears the QR image and the error flag, so any code
                        // on screen matches the current inputs. The inputs are locked while a code
                        // is generated from them. The URL field shows an error only once something
                        // has been typed.
                        OutlinedTextField(
                            modifier = Modifier.fillMaxWidth(),
                            value = apkDownloadUrl.value,
                            enabled = !isGenerating.value,
                            onValueChange = {
                                apkDownloadUrl.value = it
                                qrImage.value = null
                                generationFailed.value = false
                            },
                            label = { Text(text = stringResource(id = R.string.provisioning_apk_url_label)) },
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = MaterialTheme.colorScheme.onSurface,
                                unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                                cursorColor = MaterialTheme.colorScheme.primary,
                                focusedBorderColor = MaterialTheme.colorScheme.primary,
                                unfocusedBorderColor = MaterialTheme.colorScheme.primary
                            ),
                            singleLine = true,
                            isError = apkDownloadUrl.value.isNotBlank() && !isApkDownloadUrlValid
                        )

                        // Heading for the Wi-Fi inputs; it stays visible even when the SSID is
                        // blank and the other Wi-Fi controls are hidden.
                        Text(
                            text = stringResource(id = R.string.provisioning_wifi_section_title),
                            style = MaterialTheme.typography.titleMedium
                        )
                        // Unlike the URL field, the SSID field never shows an error state; an
                        // invalid Wi-Fi combination only disables the generate button.
                        OutlinedTextField(
                            modifier = Modifier.fillMaxWidth(),
                            value = wifiSsid.value,
                            enabled = !isGenerating.value,
                            onValueChange = {
                                wifiSsid.value = it
                                qrImage.value = null
                                generationFailed.value = false
                            },
                            label = { Text(text = stringResource(id = R.string.provisioning_wifi_ssid_label)) },
                            singleLine = true
                        )

                        // The security, password and hidden controls appear only once the SSID is
                        // not blank. Their values stay in state while they are hidden and are
                        // still passed to createProvisioningPayload.
                        if (wifiSsid.value.isNotBlank()) {
                            // Two radio buttons, each beside its label, select between WPA/WPA2
                            // and an open network.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    // Choosing WPA/WPA2 keeps whatever password is stored, which
                                    // is empty if Open was chosen in between.
                                    RadioButton(
                                        selected = wifiSecurity.value == ProvisioningWifiSecurity.WPA_WPA2,
                                        enabled = !isGenerating.value,
                                        onClick = {
                                            wifiSecurity.value = ProvisioningWifiSecurity.WPA_WPA2
                                            qrImage.value = null
                                            generationFailed.value = false
                                        }
                                    )
                                    Text(text = stringResource(id = R.string.provisioning_wifi_security_wpa))
                                }
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    // Choosing Open also erases the password, so switching back to
                                    // WPA/WPA2 shows an empty password field instead of a stale
                                    // one.
                                    RadioButton(
                                        selected = wifiSecurity.value == ProvisioningWifiSecurity.OPEN,
                                        enabled = !isGenerating.value,
                                        onClick = {
                                            wifiSecurity.value = ProvisioningWifiSecurity.OPEN
                                            wifiPassword.value = ""
                                            qrImage.value = null
                                            generationFailed.value = false
                                        }
                                    )
                                    Text(text = stringResource(id = R.string.provisioning_wifi_security_open))
                                }
                            }

                            // The password field exists only for WPA/WPA2; for an open network the
                            // value sent on is the empty string set by the Open radio button.
                            if (wifiSecurity.value == ProvisioningWifiSecurity.WPA_WPA2) {
                                OutlinedTextField(
                                    modifier = Modifier.fillMaxWidth(),
                                    value = wifiPassword.value,
                                    enabled = !isGenerating.value,
                                    onValueChange = {
                                        wifiPassword.value = it
                                        qrImage.value = null
                                        generationFailed.value = false
                                    },
                                    label = { Text(text = stringResource(id = R.string.provisioning_wifi_password_label)) },
                                    singleLine = true
                                )
                            }

                            // Switch for marking the network as hidden, laid out with its label at
                            // the start and the switch at the end of the row.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(text = stringResource(id = R.string.provisioning_wifi_hidden_label))
                                Switch(
                                    checked = wifiHidden.value,
                                    enabled = !isGenerating.value,
                                    onCheckedChange = {
                                        wifiHidden.value = it
                                        qrImage.value = null
                                        generationFailed.value = false
                                    }
                                )
                            }
                        }

                        // Shown only after a failed generation and cleared by any input change or
                        // by pressing generate again.
                        if (generationFailed.value) {
                            Text(
                                text = stringResource(id = R.string.provisioning_auto_checksum_error),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }

                        // The click handler repeats the enabled check to ignore a click that
                        // arrives before recomposition has disabled the button. It then resets
                        // error, image and progress before launching, so the right pane switches
                        // at once to the spinner state, since isGenerating is true and the
                        // progress is null.
                        DialogActionButton(
                            modifier = Modifier.fillMaxWidth(),
                            text = stringResource(id = R.string.provisioning_generate_button),
                            enabled = canGenerate && !isGenerating.value,
                            onClick = {
                                if (!canGenerate || isGenerating.value) return@DialogActionButton
                                isGenerating.value = true
                                generationFailed.value = false
                                qrImage.value = null
                                apkDownloadProgressPercent.value = null

                                scope.launch {
                                    // Resolves the APK checksum off the main thread, reporting
                                    // download progress, then builds the payload and the QR image.
                                    generateProvisioningQr(
                                        provisioningManager = provisioningManager,
                                        apkDownloadUrl = apkDownloadUrl,
                                        coroutineScope = scope,
                                        apkDownloadProgress = apkDownloadProgressPercent,
                                        generationError = generationFailed,
                                        isGenerating = isGenerating,
                                        wifiSsid = wifiSsid,
                                        wifiPassword = wifiPassword,
                                        wifiSecurity = wifiSecurity,
                                        wifiHidden = wifiHidden,
                                        qrBitmap = qrImage
                                    )
                                }
                            }
                        )

                    }

                    // Right pane: a generation in progress takes priority over an existing image,
                    // and the placeholder shows only when neither applies.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.Center
                    ) {
                        if (isGenerating.value) {
                            // Progress UI while the QR code is being generated.
                            Column(
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // Copied into a local value so the null check below smart-casts it
                                // to Int, which a State property read cannot do.
                                val progress = apkDownloadProgressPercent.value
                                if (progress != null) {
                                    // The percent is clamped to 0..100 and scaled to a fraction,
                                    // for example 42 becomes 0.42, while 130 gives a full bar at
                                    // 1.0 and −5 an empty one.
                                    LinearProgressIndicator(
                                        modifier = Modifier.fillMaxWidth(),
                                        progress = { progress.coerceIn(0, 100) / 100f }
                                    )
                                    // The label is formatted with the unclamped percent, so it may
                                    // show a value outside 0..100 that the bar does not.
                                    Text(
                                        text = stringResource(
                                            id = R.string.provisioning_apk_download_progress,
                                            progress
                                        )
                                    )
                                } else {
                                    // An indeterminate spinner is shown while no percentage has
                                    // been reported, such as before a download starts.
                                    CircularProgressIndicator()
                                    Text(text = stringResource(id = R.string.provisioning_apk_checking))
                                }
                            }
                        } else if (qrImage.value != null) {
                            // The image takes the pane's full height and stays square via
                            // aspectRatio, with 12dp padding; this branch is reached only when the
                            // bitmap state is non-null.
                            Image(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .aspectRatio(1f)
                                    .padding(12.dp),
                                bitmap = qrImage.value!!.asImageBitmap(),
                                contentDescription = stringResource(id = R.string.provisioning_qr_content_description)
                            )
                        } else {
                            // Placeholder until a QR code exists.
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // Square box at 70% of the pane's height, holding a large
                                // placeholder symbol from resources.
                                Box(
                                    modifier = Modifier
                                        .fillMaxHeight(0.7f)
                                        .aspectRatio(1f),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(text = stringResource(id = R.string.provisioning_qr_placeholder_symbol), style = MaterialTheme.typography.displayLarge)
                                }
                                // Text under the symbol, shown while no QR code exists for the
                                // current inputs.
                                Text(
                                    text = stringResource(id = R.string.provisioning_qr_placeholder_text),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            DialogActionButton(
                text = stringResource(id = R.string.provisioning_dialog_close),
                onClick = onDismiss,
                enabled = !isGenerating.value
            )
        }
    )
}
