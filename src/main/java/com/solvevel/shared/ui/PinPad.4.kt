package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvevel.shared.state.AppState

// Lays out the PIN entry screen: the entry fields, the keypad for single-field entry,
// and the back / confirm / dismiss buttons.
@Composable
fun SetPinFlow(
    busy: Boolean = false,
    message: String = "",
    onComplete: (String) -> Unit,
    onBack: (() -> Unit)? = null,
    title: String = "设置 PIN",
    hint: String = "6-16 位数字，只存在这台设备上。",
    confirmLabel: String = "完成",
    backLabel: String = "取消",
    dismissLabel: String? = null,
    state: PinFlowState = remember { PinFlowState() },
    showButtons: Boolean = true,
) {
    val typed = state.typed
    val mismatch = state.mismatch
    // Confirm needs the state to report ready and nothing busy; either one failing disables the
    // button.
    val canConfirm = state.ready && !busy
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            SetPinFlowContent(
                title, state, hint, busy, onComplete, typed, mismatch, message
            )
        }
        // Single-field entry uses the shared keypad.
        if (!state.twoFields) {
            Spacer(Modifier.height(18.dp))
            // Keypad presses feed the state through push and back and are ignored while busy.
            PinKeypad({ state.push(it) }, { state.back() }, enabled = !busy)
        }
        if (showButtons) {
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                // Back appears only when a handler is passed.
                if (onBack != null) TextButtonLike(backLabel) { onBack() }
                PinConfirmButton(confirmLabel, enabled = canConfirm) {
                    // Busy is checked again inside the click handler, not just through enabled, so
                    // confirm never runs while busy.
                    if (!busy) state.confirm(onComplete)
                }
                // Dismiss calls AppState directly rather than a callback, and the button appears
                // only when a label is given.
                if (dismissLabel != null) TextButtonLike(dismissLabel) { AppState.dismissPinPrompt() }
            }
        }
    }
}
