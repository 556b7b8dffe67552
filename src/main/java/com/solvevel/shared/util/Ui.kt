package com.solvevel.shared.util

import androidx.compose.runtime.snapshots.Snapshot

/**
 * 手动 sendApplyNotifications，让非 UI 线程写的 mutableStateOf 立刻生效；出错时忽略。
 */
fun flushUiState() {
    // Failures are swallowed, so a flush never breaks the calling thread.
    runCatching { Snapshot.sendApplyNotifications() }
}
