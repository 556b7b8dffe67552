/*
 * Confirms a master password by reopening the stored user file with it, without changing the
 * session. The file is read and parsed, a pepper is chosen, and openUserWithMaster decides the
 * outcome. verifyMaster returns the value that execute passes to onDone synchronously.
 */
package com.solvevel.shared.state

import com.solvevel.shared.crypto.openUserWithMaster
import com.solvevel.shared.crypto.parseUserFile
import com.solvevel.shared.storage.b64ToBytes
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.secureGet
import com.solvevel.shared.storage.userFilePath
import com.solvevel.shared.util.flushUiState

internal class VerifyMasterTask(
    private val onDone: (Boolean) -> Unit,
    private val master: String,
) {
    fun execute() {
        val result = runCatching {
            // If the file is missing or parseUserFile yields null, the check returns false instead
            // of throwing.
            val file = readText(userFilePath())?.let(::parseUserFile) ?: return@runCatching false
            // 优先用当前会话的 pepper，没有时从安全存储读取。
            val pepper = AppState.userSession?.pepper
                ?: secureGet("user_pepper")?.let(::b64ToBytes)
            // The pepper may still be null when neither the session nor secure storage has one,
            // and openUserWithMaster receives that null as is.
            openUserWithMaster(file, master, pepper) != null
        }
        AppState.busy = false
        flushUiState()
        // Any exception in reading, decoding or opening is treated as a wrong password.
        onDone(result.getOrDefault(false))
    }
}

/** [AppState.verifyMasterAsync] 调用的执行体：跑一遍本任务，带回它交给 onDone 的结果。 */
internal fun AppState.verifyMaster(master: String): Boolean {
    var ok = false
    VerifyMasterTask({ ok = it }, master).execute()
    return ok
}
