/*
 * Shows a page top bar with the given title that navigates back when used.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun ItemEditorTopBar(
    editorTitle: String,
) {
    PageTopBar(editorTitle, remember { { Nav.goBack() } })
}
