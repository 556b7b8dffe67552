/*
 * Routes the preflight result for the server slot: an empty slot starts the upload, an occupied
 * slot asks the user, and anything else ends the migration.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.MutableState

import com.solvevel.shared.sync.AccountMigrate
import com.solvevel.shared.util.flushUiState

internal fun accountMigrateSubmit(
  pre: AccountMigrate.Preflight,
  busy: MutableState<Boolean>,
  err: MutableState<String>,
  url: MutableState<String>,
  user: MutableState<String>,
  pass: MutableState<String>,
  master: MutableState<String>,
  settled: MutableState<Boolean>,
  done: MutableState<Boolean>,
  doneToCloud: MutableState<Boolean>,
  askOurs: MutableState<Boolean>,
) {
  busy.value = false
  when (pre.slot) {
    AccountMigrate.Slot.EMPTY ->
      upload(busy, err, url, user, pass, master, settled, done, doneToCloud)
    AccountMigrate.Slot.MINE,
    AccountMigrate.Slot.OTHER -> askOurs.value = true
    // Setting settled here means AccountMigrateDisposable will not call abort a second time when
    // the dialog is disposed.
    AccountMigrate.Slot.FOREIGN,
    AccountMigrate.Slot.ERROR -> {
      AccountMigrate.abort()
      settled.value = true
      err.value = pre.message
    }
  }
  flushUiState()
}
