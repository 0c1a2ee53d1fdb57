/*
 * Shows a modal password prompt and reports the typed text to the caller. The field's text and an
 * error flag live in local Compose state. On confirm, onPasswordEntered decides: true clears both,
 * false turns on the error message, which stays until the next keystroke. The dialog never closes
 * itself, so the caller hides it through its own state. When locked is true, back press and
 * outside taps are ignored, but the Cancel button still calls onDismiss.
 */
package eu.dorretix.imgroupkiosklauncher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * The default title and confirm texts are read from string resources at composition time, so
 * callers only pass them to override. onPasswordEntered must return whether the password was
 * accepted.
 */
@Composable
fun SettingsPasswordDialog(
    onDismiss: () -> Unit,
    onPasswordEntered: (String) -> Boolean,
    titleText: String = stringResource(R.string.settings_password_dialog_title),
    confirmText: String = stringResource(R.string.settings_password_dialog_confirm),
    locked: Boolean = false,
) {
    // remember keeps the typed text and error flag across recompositions; both reset only when the
    // dialog leaves composition.
    var password by remember { mutableStateOf("") }
    var passwordError by remember { mutableStateOf(false) }

    AlertDialog(
        // A locked dialog cannot be dismissed by back press or outside taps
        onDismissRequest = { if (!locked) onDismiss() },
        confirmButton = {
            DialogActionButton(
                text = confirmText,
                onClick = {
                if (onPasswordEntered(password)) {
                    // The field is emptied after acceptance so the password is not shown again if
                    // the caller keeps the dialog on screen.
                    password = ""
                    passwordError = false
                } else {
                    // The typed text is kept on failure, so the user can correct it instead of
                    // retyping.
                    passwordError = true
                }
            }
            )
        },
        modifier = Modifier.padding(16.dp),
        dismissButton = {
            DialogActionButton(
                text = stringResource(R.string.settings_password_dialog_cancel),
                onClick = onDismiss
            )
        },
        title = {
            Text(text = titleText)
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Any edit clears passwordError, so the error message disappears on the first
                // keystroke after a rejection. PasswordVisualTransformation only masks the
                // display; the state holds the plain text.
                OutlinedTextField(
                    value = password,
                    onValueChange = {
                        password = it
                        passwordError = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.settings_password_dialog_password_label)) },
                    isError = passwordError,
                    visualTransformation = PasswordVisualTransformation(),
                    supportingText = {
                        if (passwordError) {
                            Text(stringResource(R.string.settings_password_dialog_error))
                        }
                    },
                    singleLine = true
                )
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !locked,
            dismissOnClickOutside = !locked
        )
    )
}
