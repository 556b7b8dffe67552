package com.solvevel.shared.state

import com.solvevel.shared.sync.SyncManager
import com.solvevel.shared.util.ErrorLog
import com.solvevel.shared.util.describeUnlockFailure
import com.solvevel.shared.util.flushUiState

private suspend fun loginAccountAsyncBody(
    onDone: (String?) -> Unit,
    url: String,
    user: String,
    pass: String,
    accountCode: String,
    master: String,
    allowInsecure: Boolean,
) {
    SyncManager.beginAccountSwitch()
    val error = try {
        AppState.loginAccount(url, user, pass, accountCode, master, allowInsecure)
    } catch (t: Throwable) {
        ErrorLog.report(t)
        // Failures are logged and turned into a message for onDone.
        describeUnlockFailure(t)
    } finally {
        // Runs on success or failure, keeping begin and end paired.
        SyncManager.endAccountSwitch()
    }
    // Both flags are cleared before flushUiState so the flush sees them off.
    AppState.busy = false
    AppState.accountOpBusy = false
    flushUiState()
    onDone(error)
}
