package com.fendedex.backup.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.fendedex.backup.BuildConfig

/** Version string such as "v0.1.0 (1)", or "v—" when the name is empty. */
fun versionLabel(name: String, code: Int): String =
    if (name.isEmpty()) "v—" else "v$name ($code)"

@Composable
fun VersionFooter() {
    // Label is built from the build's version name and code, giving "v0.2.1 (3)"; the "v—" branch
    // applies only when an empty name is passed.
    Text(
        versionLabel(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
