/*
 * Reauthenticates with the account code and master. A thrown error is logged and replaced by a
 * fixed retry message. Busy is cleared and the UI flushed before onDone.
 */
package com.solvevel.shared.state

import com.solvevel.shared.util.ErrorLog
import com.solvevel.shared.util.flushUiState

private suspend fun reauthAsyncBody(
    onDone: (String?) -> Unit,
    accountCode: String,
    master: String,
) {
    val error = runCatching { AppState.reauth(accountCode, master) }
        .onFailure { ErrorLog.report(it) }
        .getOrElse { "验证失败，请重试" }
    AppState.busy = false
    flushUiState()
    onDone(error)
}
