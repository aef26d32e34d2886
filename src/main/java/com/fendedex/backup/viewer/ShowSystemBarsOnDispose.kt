/*
 * Wraps a window insets controller in a disposable-effect result, so leaving the composition shows
 * the system bars again.
 */
package com.fendedex.backup.viewer

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** The result that brings the system bars back when the effect leaves. */
private class ShowSystemBarsOnDispose(
    private val controller: WindowInsetsControllerCompat,
) : DisposableEffectResult {
    override fun dispose() = controller.show(WindowInsetsCompat.Type.systemBars())
}
