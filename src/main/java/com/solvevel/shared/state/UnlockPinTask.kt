/*
 * Unlocks with the PIN by the same path as the master-password task, but it also flushes UI state
 * after clearing the busy flag. unlockPinSync reads back the UnlockResult that execute passes to
 * onDone synchronously.
 */
package com.solvevel.shared.state

import com.solvevel.shared.util.describeUnlockFailure
import com.solvevel.shared.util.flushUiState

internal class UnlockPinTask(
    private val onDone: (UnlockResult) -> Unit,
    private val pin: String,
) {
    fun execute() {
        val result = runCatching { AppState.unlockWithPin(pin) }
        AppState.busy = false
        flushUiState()
        // A thrown failure maps to a failed result carrying describeUnlockFailure's message, and a
        // null return maps to a generic unlock failure.
        onDone(result.getOrElse {
            UnlockResult(ok = false, error = describeUnlockFailure(it))
        } ?: UnlockResult(ok = false, error = "解锁失败"))
    }
}

/** [AppState.unlockPinAsync] 调用的执行体：跑一遍本任务，带回它交给 onDone 的结果。 */
internal fun AppState.unlockPinSync(pin: String): UnlockResult {
    lateinit var result: UnlockResult
    UnlockPinTask({ result = it }, pin).execute()
    return result
}
