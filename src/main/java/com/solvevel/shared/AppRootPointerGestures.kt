package com.solvevel.shared

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import com.solvevel.shared.state.AppState

// Observes pointer events in the final pass so children still receive them first.
private suspend fun PointerInputScope.appRootPointerGestures() {
    awaitEachGesture {
        awaitPointerEvent(PointerEventPass.Final)
        // Noted once per gesture, because awaitEachGesture waits for all pointers up before
        // looping.
        AppState.noteActivity()
    }
}
