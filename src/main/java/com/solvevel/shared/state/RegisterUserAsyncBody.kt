/*
 * Registers a user. A thrown error is logged and becomes a failed RegisterResult with a fixed
 * message. On success the PIN setup flow is switched on before the UI flush. registerUserSync
 * returns the result passed to onDone.
 */
package com.solvevel.shared.state

import com.solvevel.shared.util.ErrorLog
import com.solvevel.shared.util.flushUiState

private suspend fun registerUserAsyncBody(
    onDone: (RegisterResult) -> Unit,
    displayName: String,
    master: String,
) {
    val result = runCatching { AppState.registerUser(displayName, master) }
        .onFailure { ErrorLog.report(it) }
        .getOrElse { RegisterResult(ok = false, error = "注册失败") }
    AppState.busy = false
    // Only a result with ok set enables setupFlowPin, and it is set before flushUiState so the
    // flush includes it.
    if (result.ok) AppState.setupFlowPin = true
    flushUiState()
    onDone(result)
}

/** [AppState.registerUserAsync] 调用的执行体：跑一遍上面的协程体，带回它交给 onDone 的结果。 */
internal suspend fun AppState.registerUserSync(displayName: String, master: String): RegisterResult {
    // lateinit works here because the body assigns result through onDone before returning. If the
    // body throws first, the exception propagates and result is never read.
    lateinit var result: RegisterResult
    registerUserAsyncBody({ result = it }, displayName, master)
    return result
}
