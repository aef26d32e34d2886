package com.fendedex.backup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static button contents used by the upload screen.
@Composable fun RowScope.SelectPhotosText() { Text("Select Photos") }

/**
 * Button content for signing out; only callable inside a Row.
 */
@Composable fun RowScope.SignOutText() { Text("Sign Out") }
