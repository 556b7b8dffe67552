/*
 * Runs AppState.changeMaster, then clears busy and passes the result to onDone. A thrown error is
 * logged and reported to onDone as false.
 */
package com.solvevel.shared.state

import com.solvevel.shared.util.ErrorLog

private suspend fun changeMasterAsyncBody(
    onDone: (Boolean) -> Unit,
    oldMaster: String,
    newMaster: String,
) {
    val ok = runCatching { AppState.changeMaster(oldMaster, newMaster) }
        .onFailure { ErrorLog.report(it) }
        .getOrDefault(false)
    AppState.busy = false
    onDone(ok)
}
