package com.solvevel.shared.state

import com.solvevel.shared.util.describeUnlockFailure
import com.solvevel.shared.util.flushUiState

internal class UnlockPinTask(
    private val onDone: (UnlockResult) -> Unit,
    private val pin: String,
) {
    fun execute() {
        val result = runCatching { AppState.unlockWithPin(pin) }
        // busy is cleared and the UI flushed before the callback, even on failure.
        AppState.busy = false
        flushUiState()
        // Exceptions become described errors; a null result becomes a generic unlock failure.
        onDone(result.getOrElse {
            UnlockResult(ok = false, error = describeUnlockFailure(it))
        } ?: UnlockResult(ok = false, error = "解锁失败"))
    }
}
