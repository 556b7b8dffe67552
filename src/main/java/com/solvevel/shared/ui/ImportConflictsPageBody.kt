/*
 * Composable wrapper that renders ImportConflictsPage without adding anything of its own.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.Composable

@Composable
internal fun ImportConflictsPageBody() {
    ImportConflictsPage()
}
