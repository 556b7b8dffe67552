/*
 * Creates an account between a begin and an end of a sync account switch. A thrown error is logged
 * and turned into a user-facing message by describeUnlockFailure. The body then clears both busy
 * flags, flushes the UI state and hands the message to onDone. createAccountSuspend runs this body
 * directly and returns whatever reached onDone.
 */
package com.solvevel.shared.state

import com.solvevel.shared.sync.SyncManager
import com.solvevel.shared.util.ErrorLog
import com.solvevel.shared.util.describeUnlockFailure
import com.solvevel.shared.util.flushUiState

private suspend fun createAccountAsyncBody(
    onDone: (String?) -> Unit,
    displayName: String,
    master: String,
    webdav: Triple<String, String, String>?,
    allowInsecure: Boolean,
) {
    // The finally block calls endAccountSwitch even when createAccount throws, so a failed create
    // still closes the switch.
    SyncManager.beginAccountSwitch()
    val error = try {
        AppState.createAccount(displayName, master, webdav, allowInsecure)
    } catch (t: Throwable) {
        ErrorLog.report(t)
        describeUnlockFailure(t)
    } finally {
        SyncManager.endAccountSwitch()
    }
    // Both flags are cleared before flushUiState, so the flushed UI state already shows them reset
    // when onDone runs.
    AppState.busy = false
    AppState.accountOpBusy = false
    flushUiState()
    onDone(error)
}

/** [AppState.createAccountAsync] 调用的执行体：跑一遍上面的协程体，带回它交给 onDone 的提示（null 为成功）。 */
internal suspend fun AppState.createAccountSuspend(
    displayName: String,
    master: String,
    webdav: Triple<String, String, String>?,
    allowInsecure: Boolean,
): String? {
    var error: String? = null
    // The body calls onDone as its last step, so error holds the delivered message by the time it
    // is returned.
    createAccountAsyncBody({ error = it }, displayName, master, webdav, allowInsecure)
    return error
}
