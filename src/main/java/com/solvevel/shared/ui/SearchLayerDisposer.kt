/*
 * Clears the Nav.searchLayerUp flag when a Compose disposable effect is disposed.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.DisposableEffectResult

class SearchLayerDisposer : DisposableEffectResult {
    override fun dispose() {
        Nav.searchLayerUp = false
    }
}
