/*
 * Shows the localized Wi-Fi password error message only while the shared error flag is true;
 * otherwise it renders nothing.
 */
package eu.dorretix.imgroupkiosklauncher

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
fun WifiPasswordErrorText(passwordError: MutableState<Boolean>) {
    if (passwordError.value) Text(text = stringResource(R.string.wifi_password_error))
}
