/*
 * Keeps app settings in Compose state so readers see changes. Load falls back to defaults when the
 * file is missing or corrupt. Changes go through update, which saves them and then flushes UI
 * state.
 */
package com.solvevel.shared.state

import androidx.compose.runtime.mutableStateOf
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.settingsFilePath
import com.solvevel.shared.storage.writeText
import com.solvevel.shared.util.flushUiState

/** App settings store persisted to the settings file. */
object SettingsStore {
    private val currentState = mutableStateOf(Settings())

    var current: Settings
        get() = currentState.value
        private set(value) {
            currentState.value = value
        }

    fun load() {
        current = readText(settingsFilePath())?.let {
            try {
                jsonCodec.decodeFromString(Settings.serializer(), it)
            } catch (_: Exception) { Settings() }
        } ?: Settings()
    }

    fun save() {
        writeText(settingsFilePath(), jsonCodec.encodeToString(Settings.serializer(), current))
    }

    /** Replace the current settings and persist them. */
    fun update(block: (Settings) -> Unit) {
        // Copying hands the block a fresh object; mutating current in place would leave the state
        // value equal to itself, hiding the change.
        current = current.copy().apply(block)
        save()
        flushUiState()
    }
}
