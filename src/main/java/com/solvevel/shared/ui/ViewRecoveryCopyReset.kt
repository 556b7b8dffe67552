/*
 * Clears the copied flag 1200 ms later, skipping when the sequence is still 0.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetCopiedLabel(
    copySeq: MutableState<Int>,
    copied: MutableState<Boolean>,
) {
    if (copySeq.value == 0) return
    delay(1200)
    copied.value = false
}
