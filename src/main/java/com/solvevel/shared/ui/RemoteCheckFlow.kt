package com.solvevel.shared.ui

import androidx.compose.runtime.MutableState
import com.solvevel.shared.sync.AccountMigrate
import com.solvevel.shared.util.flushUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Audit before save: verifies the remote master password and, when the check passes
 * for the same user, scans for conflicts before handing the result to the prompt logic. */
internal suspend fun remoteCheckFlow(
    remotePass: MutableState<String>, busy: MutableState<Boolean>, remoteErr: MutableState<String>,
    askRemotePass: MutableState<Boolean>, err: MutableState<String>, askChangeCode: MutableState<Boolean>,
    scan: MutableState<AccountMigrate.Scan?>, askTakeCloud: MutableState<Boolean>,
    url: MutableState<String>, user: MutableState<String>, pass: MutableState<String>,
    master: MutableState<String>, settled: MutableState<Boolean>, done: MutableState<Boolean>,
    doneToCloud: MutableState<Boolean>, askContinue: MutableState<Boolean>,
) {
    // Verification runs on the caller's dispatcher, before switching to Main.
    val v = AccountMigrate.verifyRemoteMaster(getPass(remotePass))
    // Conflict scan happens off the main thread once a same-code probe succeeds.
    val sc = if (v.ok && v.sameUser) AccountMigrate.scanConflicts() else null
    withContext(Dispatchers.Main) {
        setBusy(busy, false)
        // On failure only remoteErr is set, and the prompt states are left unchanged.
        if (!v.ok) {
            setError(remoteErr, v.message)
        } else {
            // sc is null when the check passed for a different user.
            afterRemoteCheck(askRemotePass, err, askChangeCode, scan, askTakeCloud, busy,
                url, user, pass, master, settled, done, doneToCloud, askContinue, v, sc)
        }
        // Runs on both branches.
        flushUiState()
    }
}
