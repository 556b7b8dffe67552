package com.solvevel.shared.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.readableOn
import com.solvevel.shared.design.clickableNoRipple
import com.solvevel.shared.design.rowShape

// Two-segment switch (platform or account) with an animated highlight.
@Composable
private fun StageSwitch(onPlatform: Boolean, onSwitch: (Boolean) -> Unit) {
    // t runs from 0 (platform) to 1 (account) over 220ms and slides the highlight between
    // segments.
    val t by animateFloatAsState(if (onPlatform) 0f else 1f, tween(220), label = "stageSwitch")
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .height(40.dp)
            .clip(rowShape)
            .background(AppC.cardTint)
            .border(1.dp, AppC.cardBorder, rowShape),
    ) {
        // Half the measured width per segment. At 300dp wide, segW is 150dp, so the indicator sits
        // at 3dp or 153dp and is 144dp wide, leaving a 3dp inset on each side.
        val segW = maxWidth / 2
        val indicatorOffset = segW * t
        // Drawn before the Row so the highlight stays under the labels.
        Box(
            Modifier
                .offset(x = indicatorOffset + 3.dp)
                .width(segW - 6.dp)
                .fillMaxHeight()
                .padding(vertical = 3.dp)
                .clip(rowShape)
                .background(AppC.accentFill),
        )
        Row(Modifier.fillMaxSize()) {
            // Index 0 is the platform segment. This order must match t's 0 and 1 ends and the
            // onSwitch(i == 0) mapping.
            listOf("平台", "账号").forEachIndexed { i, label ->
                val active = (i == 0) == onPlatform
                // Uses the same 220ms as the highlight so the label colour changes in step with
                // it.
                val color by animateColorAsState(
                    if (active) readableOn(AppC.accentFill) else AppC.textMuted,
                    tween(220),
                    label = "stageFg",
                )
                // Tapping the already active segment still calls onSwitch with its current value.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickableNoRipple { onSwitch(i == 0) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = color,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

private fun conflictPagerLambda207(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun conflictPagerLambda208(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun conflictPagerLambda210(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun conflictPagerLambda211(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun conflictPagerLambda213(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun conflictPagerLambda214(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
