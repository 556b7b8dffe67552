/*
 * Copies the outcome of a migration to local storage into the caller's dialog state.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.MutableState

import com.solvevel.shared.sync.AccountMigrate
import com.solvevel.shared.util.flushUiState

internal fun migrateToLocalResult(
  r: AccountMigrate.Result,
  busy: MutableState<Boolean>,
  done: MutableState<Boolean>,
  doneToCloud: MutableState<Boolean>,
  note: MutableState<String>,
  err: MutableState<String>,
) {
  busy.value = false
  // On success, doneToCloud is cleared to mark the finished direction as local. On failure, only
  // err changes.
  if (r.ok) { done.value = true; doneToCloud.value = false; note.value = r.message }
  else err.value = r.message
  flushUiState()
}
