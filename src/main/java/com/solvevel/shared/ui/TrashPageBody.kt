/*
 * Composable wrapper that renders TrashPage without adding anything of its own.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.Composable

@Composable
internal fun TrashPageBody() {
    TrashPage()
}
