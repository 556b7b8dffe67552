/*
 * Logs in to an account from a URL, user, password, account code and master, inside a begin and an
 * end of a sync account switch. A thrown error is logged and becomes a message from
 * describeUnlockFailure. Both busy flags are cleared and the UI flushed before onDone receives the
 * message.
 */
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
    // endAccountSwitch sits in finally, so a login that throws still ends the switch.
    SyncManager.beginAccountSwitch()
    val error = try {
        AppState.loginAccount(url, user, pass, accountCode, master, allowInsecure)
    } catch (t: Throwable) {
        ErrorLog.report(t)
        describeUnlockFailure(t)
    } finally {
        SyncManager.endAccountSwitch()
    }
    // Flags are reset before the flush, so the UI sees them cleared before onDone runs.
    AppState.busy = false
    AppState.accountOpBusy = false
    flushUiState()
    onDone(error)
}

/** [AppState.loginAccountAsync] 调用的执行体：跑一遍上面的协程体，带回它交给 onDone 的提示（null 为成功）。 */
internal suspend fun AppState.loginAccountSuspend(
    url: String,
    user: String,
    pass: String,
    accountCode: String,
    master: String,
    allowInsecure: Boolean,
): String? {
    var error: String? = null
    // onDone is the body's last step, so error carries its message once this call returns.
    loginAccountAsyncBody({ error = it }, url, user, pass, accountCode, master, allowInsecure)
    return error
}
