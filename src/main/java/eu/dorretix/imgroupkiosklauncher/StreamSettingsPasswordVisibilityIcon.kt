/*
 * Picks the eye image and its accessibility label from a plain flag: visible passwords get the
 * hide pair, hidden ones get the show pair.
 */
package eu.dorretix.imgroupkiosklauncher

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

/**
 * The caller owns the flag and must pass a new value to switch the icon.
 */
@Composable
internal fun StreamSettingsPasswordVisibilityIcon(passwordVisible: Boolean) {
    Icon(
        painter = painterResource(
            id = if (passwordVisible) R.drawable.ic_visibility_off else R.drawable.ic_visibility
        ),
        contentDescription = stringResource(
            id = if (passwordVisible) R.string.settings_password_hide else R.string.settings_password_show
        )
    )
}
