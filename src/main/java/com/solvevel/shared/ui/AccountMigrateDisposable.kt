package com.solvevel.shared.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.solvevel.shared.sync.AccountMigrate

/**
 * On dispose, aborts the migration if nothing was settled. [busy] guards the in-flight worker:
 * while it still runs, no abort happens here.
 */
internal class AccountMigrateDisposable(
  private val settled: MutableState<Boolean>,
  private val busy: MutableState<Boolean>,
) : DisposableEffectResult {
  /**
   * Aborts only when both flags are false; a settled migration or a worker still running leaves it
   * untouched.
   */
  override fun dispose() {
    if (!settled.value && !busy.value) AccountMigrate.abort()
  }
}
