package com.solvevel.shared.state

internal class SetupTask(
    private val onDone: (Boolean) -> Unit,
    private val account: String,
    private val master: String,
) {
    fun execute() {
        val result = runCatching { AppState.setup(account, master) }
        // Setup succeeds only if it did not throw and the state reached UNLOCKED.
        val ok = result.isSuccess && AppState.status == AppStatus.UNLOCKED
        AppState.busy = false
        onDone(ok)
    }
}
