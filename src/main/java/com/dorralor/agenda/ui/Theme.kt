/*
 * Picks one of two fixed palettes and publishes it in two ways: as LocalAgendaColors for the app's
 * own widgets, and folded into a Material 3 color scheme so that stock components match. Both come
 * from the same dark flag, so they always agree. Outside an AgendaTheme, the local falls back to
 * the dark palette.
 */
package com.dorralor.agenda.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The app's named colors. AgendaTheme maps accent to primary, bg to background, panel to surface,
 * text to both on-colors, muted to onSurfaceVariant and border to outline.
 */
data class AgendaColors(
    val bg: Color,
    val panel: Color,
    val border: Color,
    val text: Color,
    val muted: Color,
    val faint: Color,
    val accent: Color,
    val green: Color,
    val overdue: Color,
)

private val DARK = AgendaColors(
    bg = Color(0xFF131722), panel = Color(0xFF1C2130), border = Color(0xFF2C3345), text = Color(0xFFE8EAF2),
    muted = Color(0xFF9AA1B5), faint = Color(0xFF6B7287), accent = Color(0xFF8B6CFF), green = Color(0xFF3DD68C),
    overdue = Color(0xFFFF6B6B),
)

private val LIGHT = AgendaColors(
    bg = Color(0xFFF7F4FF), panel = Color(0xFFFFFFFF), border = Color(0xFFE2DCF2), text = Color(0xFF1D1B2E),
    muted = Color(0xFF5F5B77), faint = Color(0xFF8E8AA6), accent = Color(0xFF6A4CE0), green = Color(0xFF1E9E5E),
    overdue = Color(0xFFD83A3A),
)

/**
 * A static local: when the provided value changes, everything under the provider recomposes, which
 * suits a value that only the theme switch swaps.
 */
val LocalAgendaColors = staticCompositionLocalOf { DARK }

@Composable
fun AgendaTheme(dark: Boolean, content: @Composable () -> Unit) {
    val c = if (dark) DARK else LIGHT
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // copy keeps the stock scheme's remaining roles, so only the listed ones follow the palette.
    val scheme = base.copy(
        primary = c.accent, background = c.bg, surface = c.panel, onBackground = c.text, onSurface = c.text,
        onSurfaceVariant = c.muted, outline = c.border,
    )
    CompositionLocalProvider(LocalAgendaColors provides c) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
