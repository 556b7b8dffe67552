/*
 * Keeps one account record in Compose state, read from and written to a JSON file. load replaces
 * it from disk; update edits a copy, publishes it, saves and flushes UI state.
 */
package com.solvevel.shared.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solvevel.shared.storage.accountFilePath
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.writeText
import com.solvevel.shared.util.flushUiState

object AccountStore {
    private var currentState by mutableStateOf(AccountMeta())

    val current: AccountMeta
        get() = currentState

    fun load() {
        // A missing file or one that fails to decode yields a default record.
        currentState = accountFilePath()
            .let(::readText)
            ?.let { raw ->
                try {
                    jsonCodec.decodeFromString(AccountMeta.serializer(), raw)
                } catch (e: Exception) {
                    AccountMeta()
                }
            }
            ?: AccountMeta()
    }

    fun save(): Boolean =
        writeText(accountFilePath(), jsonCodec.encodeToString(AccountMeta.serializer(), current))

    fun update(block: (AccountMeta) -> Unit) {
        // Editing a copy rather than current in place lets Compose see a new value and recompose.
        val next = current.copy()
        block(next)
        currentState = next
        save()
        flushUiState()
    }
}
