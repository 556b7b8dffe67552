package com.solvevel.shared.ui

import androidx.compose.runtime.DisposableEffectResult

/** Clears the navigation back guard on dispose. */
internal class BackGuardDisposable : DisposableEffectResult {
  override fun dispose() {
    // Clears the guard unconditionally, whichever screen installed it.
    Nav.backGuard = null
  }
}
