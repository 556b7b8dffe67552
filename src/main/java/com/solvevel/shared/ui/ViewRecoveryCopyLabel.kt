/*
 * Shows the copy button's caption in the accent color, switching to the copied wording while the
 * shared flag is true; resetCopiedLabel clears that flag after a delay.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC

@Composable
internal fun RowScope.ViewRecoveryCopyLabel(copied: MutableState<Boolean>) {
    Text(
        if (copied.value) "已复制" else "复制",
        color = AppC.accent,
        fontSize = 13.sp,
    )
}
