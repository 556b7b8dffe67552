/*
 * Restarts each time LocalAppScreen yields a different screen. Unless the status is UNLOCKED at
 * that moment, it asks NavIconMotion to open a session. Later status changes alone do not restart
 * the effect.
 */
package com.solvevel.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.solvevel.shared.design.NavIconMotion
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.AppStatus

/**
 * 未解锁时经 [NavIconMotion] 建立会话；已解锁则不做任何事。
 */
@Composable
internal fun OpenSessionIfLocked() {
    val screen = LocalAppScreen.current
    LaunchedEffect(screen) {
        if (AppState.status != AppStatus.UNLOCKED) {
            NavIconMotion.openSession()
        }
    }
}
