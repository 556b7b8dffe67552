/*
 * Settles a finished probe. It clears busy, shows an error or passes the rows to onNext, and then
 * calls flushUiState.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.MutableState

import com.solvevel.shared.util.flushUiState

internal fun handleProbeResult(
    result: Result<List<Pair<String, String>>>,
    loginMode: Boolean,
    onNext: (List<Pair<String, String>>) -> Unit,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
) {
    busy.value = false
    val rows = result.getOrNull()
    if (rows == null) {
        // A failure with a missing or blank message falls back to the generic connection hint.
        err.value = result.exceptionOrNull()?.message?.takeIf { it.isNotBlank() } ?: "连不上网盘，检查地址、账号和网盘密码"
    } else if (loginMode && rows.isEmpty()) {
        err.value = "这个网盘里还没有账户，先回去改成「创建账户」"
    } else {
        onNext(rows)
    }
    flushUiState()
}
