package com.solvevel.shared.state

internal class SetMasterPasswordTask(
    private val onDone: (Boolean) -> Unit,
    private val newMaster: String,
) {
    fun execute() {
        // Any exception from setMasterPassword is reported as failure.
        val ok = runCatching { AppState.setMasterPassword(newMaster) }.getOrDefault(false)
        AppState.busy = false
        onDone(ok)
    }
}
