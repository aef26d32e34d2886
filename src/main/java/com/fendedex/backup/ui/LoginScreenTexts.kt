/*
 * Fixed text composables for the login screen; the RowScope ones can only be called from inside a
 * Row or a button's content.
 */
package com.fendedex.backup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

// Static label and button contents used by the login screen.
@Composable fun EmailLabel() { Text("Email") }

@Composable
fun RowScope.NewHereSignUpText() {
    // Centred alignment keeps this line tidy when it wraps.
    Text("New here? Sign up at backuphub.example first", textAlign = TextAlign.Center)
}

@Composable fun CodeLabel() { Text("Code") }

@Composable fun RowScope.UseDifferentEmailText() { Text("Use a different email") }
