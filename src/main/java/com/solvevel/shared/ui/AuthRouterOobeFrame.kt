/*
 * Lays out one out-of-box step at a time inside a full-size box that scrolls vertically, with a
 * column capped at 420dp and centred at the top. When step changes, AnimatedContent moves from the
 * old step to the new one using AuthRouter.oobeStepTransform. Each rendered step receives its own
 * index, the outer box's max height and the caller's content lambda.
 */
package com.solvevel.shared.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AuthRouterOobeFrame(
    private val step: Int,
    private val content: @Composable ColumnScope.(Int) -> Unit,
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        val scroll = rememberScrollState()
        // The scroll is on the outer box, so a step taller than the screen can still be scrolled
        // to its end.
        Box(
            modifier = Modifier.fillMaxSize().verticalScroll(scroll),
            contentAlignment = Alignment.TopStart
        ) {
            AnimatedContent(
                targetState = step,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .widthIn(max = 420.dp)
                    .fillMaxWidth(),
                transitionSpec = { AuthRouter.oobeStepTransform(this) },
                label = "oobeStep",
            ) { targetStep ->
                AuthRouterOobeFrameContent(targetStep, this@invoke.maxHeight, content)
            }
        }
    }
}
