/*
 * Composable wrapper that renders WebDavPage without adding anything of its own.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.Composable

@Composable
internal fun WebDavPageBody() {
    WebDavPage()
}
