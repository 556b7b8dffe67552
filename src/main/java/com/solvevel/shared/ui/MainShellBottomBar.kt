/*
 * Bottom bar slot that draws BottomBarContent with no extra layout.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.Composable

internal val mainShellBottomBar: @Composable () -> Unit = {
    BottomBarContent()
}
