/*
 * Wraps app content in MaterialTheme with one fixed dark scheme built from CmmColors; no light
 * scheme or system-setting switch exists here, so every screen inside renders dark.
 */
package com.fendedex.backup.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Accent fills both primary and secondary, and OnAccent is reused as the contrast color for
 * primary, secondary and error.
 */
private val CmmDarkScheme: ColorScheme = darkColorScheme(
    primary = CmmColors.Accent,
    onPrimary = CmmColors.OnAccent,
    secondary = CmmColors.Accent,
    onSecondary = CmmColors.OnAccent,
    background = CmmColors.Bg,
    onBackground = CmmColors.Text,
    surface = CmmColors.Surface,
    onSurface = CmmColors.Text,
    surfaceVariant = CmmColors.Surface,
    onSurfaceVariant = CmmColors.TextDim,
    error = CmmColors.Danger,
    onError = CmmColors.OnAccent,
    outline = CmmColors.Border,
)

/**
 * Material 3 theme — dark-only.
 */
@Composable
fun FendeDexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = CmmDarkScheme,
        content = content,
    )
}
