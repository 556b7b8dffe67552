/*
 * Checks a master password for joining through AppState.verifyJoinMaster and reports any thrown
 * failure to ErrorLog. It clears the busy flag and flushes UI state before calling back.
 */
package com.solvevel.shared.state

import com.solvevel.shared.util.ErrorLog
import com.solvevel.shared.util.flushUiState

internal class VerifyJoinMasterTask(
    private val onDone: (String?) -> Unit,
    private val master: String,
) {
    fun execute() {
        val result = runCatching { AppState.verifyJoinMaster(master) }
            .onFailure { ErrorLog.report(it) }
        AppState.busy = false
        flushUiState()
        // Whatever verifyJoinMaster returns, including null, is passed through unchanged, and only
        // a thrown failure becomes the fixed retry message.
        onDone(result.getOrDefault("验证失败，请重试"))
    }
}
