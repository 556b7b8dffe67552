/*
 * Top bar slot that passes mainShellTopBarTitle to GlassTopBar as its title.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.Composable

internal val mainShellTopBar: @Composable () -> Unit = {
    GlassTopBar(mainShellTopBarTitle)
}
