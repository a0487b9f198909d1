/*
 * Wraps content in MaterialTheme with a fixed light colour scheme built from the brand colours and
 * forces right-to-left layout for everything inside.
 */
package com.caltemex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * Only a light scheme is built; roles not set here keep lightColorScheme's defaults.
 */
private val colors = lightColorScheme(
    primary = blue,
    onPrimary = Color.White,
    secondary = teal,
    onSecondary = Color.White,
    tertiary = amber,
    error = danger,
    background = surfaceBg,
    onBackground = textMain,
    surface = Color.White,
    onSurface = textMain,
    onSurfaceVariant = textMuted,
    outline = cardBorder,
)

/** The app's Material theme; the UI is Persian, so every screen is laid out right-to-left. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors) {
        // Provided inside MaterialTheme, so every descendant, Material components included, lays
        // out Rtl whatever the device locale.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = content)
    }
}
