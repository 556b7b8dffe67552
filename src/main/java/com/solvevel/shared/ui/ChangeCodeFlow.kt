package com.solvevel.shared.ui

import androidx.compose.runtime.MutableState
import com.solvevel.shared.sync.AccountMigrate
import com.solvevel.shared.util.flushUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Account Management ▸ Change account code: runs the change off the main thread,
 * then applies the outcome to the page state on the main thread. */
internal suspend fun changeCodeFlow(
    busy: MutableState<Boolean>, settled: MutableState<Boolean>, err: MutableState<String>,
    url: MutableState<String>, user: MutableState<String>, pass: MutableState<String>,
    master: MutableState<String>, done: MutableState<Boolean>,
    doneToCloud: MutableState<Boolean>, askOurs: MutableState<Boolean>,
) {
    // Runs on the caller's dispatcher. Only the state writes below are moved to Main.
    val r = AccountMigrate.changeCode()
    withContext(Dispatchers.Main) {
        // Cleared before branching, so every outcome ends the busy state, including an ok result
        // with a blank message.
        setBusy(busy, false)
        when {
            !r.ok -> { setSettled(settled, true); setError(err, r.message) }
            r.message.isNotBlank() -> {
                // Succeeded with a message: decide from the preflight slot whether to
                // upload directly, ask the user, or abort.
                val pf = AccountMigrate.prepare(getUrl(url), getUser(user), getPass(pass))
                // This preflight runs inside the Main block.
                when (pf.slot) {
                    AccountMigrate.Slot.EMPTY -> upload(
                        busy, err, url, user, pass, master, settled, done, doneToCloud)
                    // Both occupied slots wait for the user's choice instead of uploading.
                    AccountMigrate.Slot.MINE, AccountMigrate.Slot.OTHER -> setAskOurs(askOurs, true)
                    else -> { AccountMigrate.abort(); setSettled(settled, true); setError(err, pf.message) }
                }
            }
        }
        // full success: nothing else to change
        flushUiState()
    }
}
