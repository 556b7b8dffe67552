/*
 * Ends an attempt by clearing busy, showing e as the error or clearing it, then calling
 * flushUiState.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.MutableState
import com.solvevel.shared.util.flushUiState

internal fun oobeLoginJoinFinish(
    e: String?,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
) {
    busy.value = false
    if (e != null) err.value = e else err.value = ""
    flushUiState()
}
