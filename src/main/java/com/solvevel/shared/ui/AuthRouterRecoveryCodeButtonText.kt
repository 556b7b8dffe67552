/*
 * Button label that draws confirmText at 15sp inside a RowScope; the class is private, so only
 * code in this file can create it.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class AuthRouterRecoveryCodeButtonText(
    private val confirmText: String,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(confirmText, fontSize = 15.sp)
    }
}
