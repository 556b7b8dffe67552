/*
 * Frames one onboarding step in a column with fixed padding. The step number is passed straight
 * through to content. Step 0 is centred vertically and later steps start at the top.
 */
package com.solvevel.shared.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun AnimatedContentScope.AuthRouterOobeFrameContent(
    step: Int,
    viewport: Dp,
    content: @Composable ColumnScope.(Int) -> Unit,
) {
    // The minimum height makes short steps fill the viewport, which gives step 0 room to centre.
    // Taller steps can still grow past it.
    Column(
        Modifier.heightIn(min = viewport).padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = if (step == 0) Arrangement.Center else Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content(step)
    }
}
