/*
 * Defines the app's warm dark palette and wraps Compose content in a MaterialTheme built on it.
 * Composables inside ExoAvtTheme read these colors through MaterialTheme.colorScheme, and the
 * public constants can also be used directly.
 */
package com.evsatra.exoavt.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each value is packed ARGB, and the leading FF makes every color fully opaque.
 */
val ExoBlack = Color(0xFF0A0908)
val ExoPanel = Color(0xFF17130F)
val ExoPanelRaised = Color(0xFF211A14)
val ExoCream = Color(0xFFF1E5CF)
val ExoMutedCream = Color(0xFFB7AA94)
val ExoRed = Color(0xFFE33A20)
val ExoOrange = Color(0xFFF27722)
val ExoWarning = Color(0xFFFFB44A)
val ExoDivider = Color(0xFF4C392D)

// Slots not listed here keep the Material dark defaults.
private val ExoAvtColors = darkColorScheme(
    background = ExoBlack,
    onBackground = ExoCream,
    surface = ExoPanel,
    onSurface = ExoCream,
    surfaceVariant = ExoPanelRaised,
    onSurfaceVariant = ExoMutedCream,
    primary = ExoRed,
    onPrimary = ExoCream,
    primaryContainer = Color(0xFF5A160E),
    onPrimaryContainer = ExoCream,
    secondary = ExoOrange,
    onSecondary = ExoBlack,
    secondaryContainer = Color(0xFF4E260B),
    onSecondaryContainer = ExoCream,
    error = Color(0xFFFF6B5A),
    onError = ExoBlack,
    outline = ExoDivider
)

@Composable
fun ExoAvtTheme(content: @Composable () -> Unit) {
    // Only the color scheme is replaced here; typography and shapes keep the MaterialTheme
    // defaults.
    MaterialTheme(colorScheme = ExoAvtColors, content = content)
}
