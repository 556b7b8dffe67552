package com.solvevel.shared.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.CircleShape
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.haptic

private val PIN_KEY_SIZE = 62.dp

// A tappable circular key that shrinks slightly while pressed and draws its content centred.
@Composable
private fun PinKeySurface(
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Remembered so the same source survives recomposition; the clickable below reports presses
    // into it, which is what drives the pressed state.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A disabled key never shows the shrink or the down colour, even while touched.
    val active = pressed && enabled
    val scale by animateFloatAsState(
        targetValue = if (active) 0.93f else 1f,
        animationSpec = tween(durationMillis = 90),
        label = "pinKey",
    )
    // Scaling in the graphics layer leaves the laid-out 62 dp size unchanged, so neighbouring keys
    // never shift. With indication off, scale and colour are the only press feedback.
    Box(
        modifier = Modifier
            .size(PIN_KEY_SIZE)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(CircleShape)
            .background(if (active) AppC.padKeyDown else AppC.padKey)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = {
                    haptic(HapticKind.TAP)
                    onClick()
                },
            ),
        contentAlignment = Alignment.Center,
    ) { content() }
}
