/*
 * Clears the copied flag 1200 ms after a copy, and skips that when copySeq is still zero.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun recoveryCodeCopyReset(
    copySeq: MutableState<Int>,
    copied: MutableState<Boolean>,
) {
    if (copySeq.value == 0) return
    delay(1200)
    copied.value = false
}
