package com.solvevel.shared

import androidx.compose.ui.input.key.KeyEvent
import com.solvevel.shared.state.AppState

// Records activity without consuming the key event.
private val appRootKeyHandler: (KeyEvent) -> Boolean = {
    AppState.noteActivity()
    false
}
