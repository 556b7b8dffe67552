/*
 * Resets the master with a recovery code. A thrown error is logged and replaced with a fixed retry
 * message. Busy is cleared and the UI flushed before onDone receives the result.
 */
package com.solvevel.shared.state

import com.solvevel.shared.util.ErrorLog
import com.solvevel.shared.util.flushUiState

private suspend fun resetMasterWithRecoveryAsyncBody(
    onDone: (String?) -> Unit,
    code: String,
    newMaster: String,
) {
    val error = runCatching { AppState.resetMasterWithRecovery(code, newMaster) }
        .onFailure { ErrorLog.report(it) }
        .getOrElse { "重置失败，请重试" }
    AppState.busy = false
    flushUiState()
    onDone(error)
}
