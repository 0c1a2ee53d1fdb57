/*
 * Draws the password visibility icon: when passwords are visible it shows the hide image and
 * label, otherwise the show ones.
 */
package eu.dorretix.imgroupkiosklauncher

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

/**
 * Reading the state's value during composition makes this icon redraw whenever the flag changes.
 */
@Composable
internal fun SecuritySurveillancePasswordVisibilityIcon(passwordsVisible: MutableState<Boolean>) {
    Icon(
        painter = painterResource(
            id = if (passwordsVisible.value) R.drawable.ic_visibility_off else R.drawable.ic_visibility
        ),
        contentDescription = stringResource(
            id = if (passwordsVisible.value) R.string.settings_password_hide else R.string.settings_password_show
        )
    )
}
