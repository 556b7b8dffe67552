/*
 * Restarts whenever AppState.pendingMasterRotated changes. When the flag is true, it applies the
 * rotation through AppState.applyMasterRotated.
 */
package com.solvevel.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.solvevel.shared.state.AppState

/**
 * 存在待处理的主密码轮换时应用之。
 */
@Composable
internal fun ApplyPendingMasterRotated() {
    LaunchedEffect(AppState.pendingMasterRotated) {
        if (AppState.pendingMasterRotated) AppState.applyMasterRotated()
    }
}
