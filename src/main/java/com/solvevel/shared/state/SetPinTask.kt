/*
 * Sets a PIN through AppState.setPin and always produces a PinResult. The busy flag is cleared and
 * UI state flushed before onDone runs. setPinSync depends on onDone being called synchronously, so
 * its lateinit result is set by the time it is read.
 */
package com.solvevel.shared.state

import com.solvevel.shared.util.describeUnlockFailure
import com.solvevel.shared.util.flushUiState

internal class SetPinTask(
    private val onDone: (PinResult) -> Unit,
    private val pin: String,
) {
    fun execute() {
        val result = runCatching { AppState.setPin(pin) }
        AppState.busy = false
        flushUiState()
        // A thrown failure becomes a PinResult carrying describeUnlockFailure's message, and a
        // null result becomes a generic failure.
        onDone(result.getOrElse { PinResult(false, describeUnlockFailure(it)) } ?: PinResult(false, "设置失败"))
    }
}

/** [AppState.setPinAsync] 调用的执行体：跑一遍本任务，带回它交给 onDone 的结果。 */
internal fun AppState.setPinSync(pin: String): PinResult {
    lateinit var result: PinResult
    SetPinTask({ result = it }, pin).execute()
    return result
}
