/*
 * Defines the kiosk's dark palette as opaque ARGB constants for accents, surfaces, text, outline
 * and error. KioskOutline reuses the same value as KioskGold.
 */
package eu.dorretix.imgroupkiosklauncher.ui.theme

import androidx.compose.ui.graphics.Color

val KioskGold = Color(0xFFD4AF37)
val KioskGoldMuted = Color(0xFFB8962E)
val KioskBackground = Color(0xFF101010)
val KioskSurface = Color(0xFF1A1A1A)
val KioskSurfaceVariant = Color(0xFF242424)
val KioskTextPrimary = Color(0xFFF5F5F5)
val KioskTextSecondary = Color(0xFFCACACA)
val KioskOutline = Color(0xFFD4AF37)
val KioskError = Color(0xFFFF6B6B)
val KioskBlack = Color(0xFF000000)
