/*
 * Runs AppState.setMasterPassword and turns any thrown failure into false. It clears the busy flag
 * before reporting the outcome through onDone. The sync helper reads that outcome back because
 * execute calls onDone before returning.
 */
package com.solvevel.shared.state

internal class SetMasterPasswordTask(
    private val onDone: (Boolean) -> Unit,
    private val newMaster: String,
) {
    fun execute() {
        // An exception counts the same as a false return, so callers cannot tell the two apart.
        val ok = runCatching { AppState.setMasterPassword(newMaster) }.getOrDefault(false)
        AppState.busy = false
        onDone(ok)
    }
}

/** [AppState.setMasterPasswordAsync] 调用的执行体：跑一遍本任务，带回它交给 onDone 的结果。 */
internal fun AppState.setMasterPasswordSync(newMaster: String): Boolean {
    var ok = false
    SetMasterPasswordTask({ ok = it }, newMaster).execute()
    return ok
}
