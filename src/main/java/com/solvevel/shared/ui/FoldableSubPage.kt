/*
 * Renders a given screen through ScreenContent inside an AnimatedContent scope.
 */
package com.solvevel.shared.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

internal val foldableSubPage: @Composable AnimatedContentScope.(Screen) -> Unit = { s ->
    ScreenContent(s)
}
