/*
 * Renders an icon button that flips a caller-owned password visibility flag. Its icon and
 * accessibility label follow that flag's current value.
 */
package eu.dorretix.imgroupkiosklauncher

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

@Composable
fun WifiPasswordVisibilityToggle(passwordVisible: MutableState<Boolean>) {
    IconButton(onClick = remember { { passwordVisible.value = !passwordVisible.value } }) {
        // While the password is visible, the button offers to hide it, so both the icon and the
        // description name the next action, not the current state.
        Icon(painter = painterResource(if (passwordVisible.value) R.drawable.ic_visibility_off else R.drawable.ic_visibility), contentDescription = stringResource(if (passwordVisible.value) R.string.wifi_password_hide else R.string.wifi_password_show))
    }
}
