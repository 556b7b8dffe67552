/*
 * Writes a vault file's text to its path, then records whether the write succeeded and flushes UI
 * state.
 */
package com.solvevel.shared.state

import com.solvevel.shared.storage.writeText
import com.solvevel.shared.util.flushUiState

internal class SaveVaultTask(
    private val path: String,
    private val file: String,
) {
    fun execute() {
        // lastSaveOk keeps only the most recent write's outcome, so each save overwrites the
        // previous result.
        AppState.lastSaveOk = writeText(path, file)
        flushUiState()
    }
}
