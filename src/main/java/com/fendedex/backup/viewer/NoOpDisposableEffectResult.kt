/*
 * Gives DisposableEffect a result whose dispose returns Unit and changes no state.
 */
package com.fendedex.backup.viewer

import androidx.compose.runtime.DisposableEffectResult

/** The result that undoes nothing, for an effect with no cleanup. */
private class NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
