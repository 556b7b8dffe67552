/*
 * Unlocks with the master password and maps every outcome to an UnlockResult. The busy flag is
 * cleared before onDone runs. unlockMasterSync reads the result back because execute calls onDone
 * before returning, which sets its lateinit value.
 */
package com.solvevel.shared.state

import com.solvevel.shared.util.describeUnlockFailure

internal class UnlockMasterTask(
    private val onDone: (UnlockResult) -> Unit,
    private val master: String,
) {
    fun execute() {
        val result = runCatching { AppState.unlockWithMaster(master) }
        AppState.busy = false
        // An exception becomes a failed result carrying describeUnlockFailure's text, and a null
        // return becomes a generic unlock failure, so onDone never receives null.
        onDone(result.getOrElse {
            UnlockResult(ok = false, error = describeUnlockFailure(it))
        } ?: UnlockResult(ok = false, error = "解锁失败"))
    }
}

/** [AppState.unlockMasterAsync] 调用的执行体：跑一遍本任务，带回它交给 onDone 的结果。 */
internal fun AppState.unlockMasterSync(master: String): UnlockResult {
    lateinit var result: UnlockResult
    UnlockMasterTask({ result = it }, master).execute()
    return result
}
