/*
 * Calls demoteToLocal(false, master), turning a thrown error into a logged fixed retry message.
 * Busy is cleared and the UI flushed before onDone gets the result.
 */
package com.solvevel.shared.state

import com.solvevel.shared.util.ErrorLog
import com.solvevel.shared.util.flushUiState

private suspend fun demoteToLocalAsyncBody(
    onDone: (String?) -> Unit,
    master: String,
) {
    val error = runCatching { AppState.demoteToLocal(false, master) }
        .onFailure { ErrorLog.report(it) }
        .getOrElse { "转为本地账户失败，请重试" }
    AppState.busy = false
    flushUiState()
    onDone(error)
}
