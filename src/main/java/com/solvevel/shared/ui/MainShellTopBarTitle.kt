/*
 * Title content that hands the current title() to TopBarContent.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.Composable

internal val mainShellTopBarTitle: @Composable () -> Unit = {
    TopBarContent(title())
}
