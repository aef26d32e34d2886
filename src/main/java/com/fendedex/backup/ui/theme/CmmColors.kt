/*
 * Holds the app's fixed color palette; the dark color scheme in Theme.kt maps these values onto
 * Material 3 color roles.
 */
package com.fendedex.backup.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Every value here starts with 0xFF, which gives it full alpha, so none of these colors is
 * translucent.
 */
object CmmColors {
    val Bg: Color = Color(0xFF0E0F12)
    val Surface: Color = Color(0xFF16181D)
    val Border: Color = Color(0xFF2A2F38)
    val Text: Color = Color(0xFFE7EAF0)
    val TextDim: Color = Color(0xFF9AA3B2)
    val Accent: Color = Color(0xFF4F8CFF)
    val Danger: Color = Color(0xFFEF5A5A)

    /** on-accent text / contrast color */
    val OnAccent: Color = Color(0xFF07101F)
}
