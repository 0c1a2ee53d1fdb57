/*
 * Wraps content in MaterialTheme with a fixed dark color scheme built from the kiosk palette, plus
 * the app's Typography, so descendants read their colors and text styles from MaterialTheme.
 */
package eu.dorretix.imgroupkiosklauncher.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * No light or dynamic scheme exists, so the kiosk looks the same under any system theme; any role
 * not listed keeps its darkColorScheme default.
 */
private val DarkColorScheme = darkColorScheme(
    primary = KioskGold,
    onPrimary = KioskBlack,
    primaryContainer = KioskGoldMuted,
    onPrimaryContainer = KioskBlack,
    secondary = KioskGold,
    onSecondary = KioskBlack,
    tertiary = KioskGoldMuted,
    onTertiary = KioskBlack,
    background = KioskBackground,
    onBackground = KioskTextPrimary,
    surface = KioskSurface,
    onSurface = KioskTextPrimary,
    surfaceVariant = KioskSurfaceVariant,
    onSurfaceVariant = KioskTextSecondary,
    error = KioskError,
    onError = KioskBlack,
    outline = KioskOutline,
)

@Composable
fun IMGroupKioskLauncherTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
